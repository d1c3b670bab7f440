/*
 * Stores capture entries in SharedPreferences as four keys under a prefix (kind, mime, path,
 * time), so find, store and remove share one naming scheme. onCaptured routes each copied capture
 * straight into store.
 */
package capture;

import android.content.SharedPreferences;

import support.CaptureEntry;

/** The fz_capture preferences: one entry per prefix ("pending.", "restored."), a key per field. */
public final class CapturePrefs implements CaptureResultCallback {
    private final SharedPreferences prefs;

    public CapturePrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The entry under the prefix, or null when it has no path. */
    public CaptureEntry find(String prefix) {
        String path = prefs.getString(prefix + "path", null);
        // Path marks presence: leftover kind or mime keys without a path still read as no entry.
        if (path == null) return null;
        return new CaptureEntry(prefs.getString(prefix + "kind", null),
            prefs.getString(prefix + "mime", null), path, prefs.getLong(prefix + "time", 0L));
    }

    public void store(String prefix, CaptureEntry entry) {
        // commit writes synchronously, so a find right after store sees the new values.
        prefs.edit()
            .putString(prefix + "kind", entry.kind)
            .putString(prefix + "mime", entry.mime)
            .putString(prefix + "path", entry.path)
            .putLong(prefix + "time", entry.time)
            .commit();
    }

    public void remove(String prefix) {
        prefs.edit().remove(prefix + "kind").remove(prefix + "mime").remove(prefix + "path")
            .remove(prefix + "time").commit();
    }

    @Override
    public void onCaptured(String prefix, CaptureEntry entry) {
        store(prefix, entry);
    }
}
