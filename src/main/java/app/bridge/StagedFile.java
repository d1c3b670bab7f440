/*
 * Holds a fixed file and a count that starts at 0: the bytes staged into it so far.
 */
package app.bridge;

import java.io.File;

/** A file together with the bytes written to it. */
public final class StagedFile {
    public final File file;
    public long bytesWritten;

    public StagedFile(File file) { this.file = file; }
}
