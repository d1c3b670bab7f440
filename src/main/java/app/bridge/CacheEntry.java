/*
 * Holds a fixed file and a time that starts at 0 and may be changed later.
 */
package app.bridge;

import java.io.File;

/** A file together with a timestamp kept for it. */
public final class CacheEntry {
    public final File file;
    public long time;

    public CacheEntry(File file) { this.file = file; }
}
