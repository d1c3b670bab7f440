/*
 * Deletes the session's temporary files whatever their age: what FizzImSdkPlugin's sweep deletes
 * once a day old (fz-stage and fz-capture in the cache, and the files saved in filesDir).
 */
package app.bridge;

import android.content.Context;

import java.io.File;

public final class SessionFiles {
    private SessionFiles() {
    }

    public static void clear(Context ctx) {
        File cache = ctx.getCacheDir();
        for (File dir : new File[]{new File(cache, "fz-stage"), new File(cache, "fz-capture")}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.isFile()) f.delete();
            }
        }
        File[] saves = ctx.getFilesDir().listFiles();
        if (saves == null) return;
        for (File f : saves) {
            if (f.isFile() && OpenImFileNames.SAVED_NAME.matcher(f.getName()).matches()) f.delete();
        }
    }
}
