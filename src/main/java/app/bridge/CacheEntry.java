/*
 * Holds a fixed file and a count that starts at 0: the bytes staged into it so far.
 */
package app.bridge;

import java.io.File;

/** A file together with the bytes written to it. */
public final class CacheEntry {
    public final File file;
    public long lastAccess;

    public CacheEntry(File file) { this.file = file; }
}
