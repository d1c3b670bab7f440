/*
 * Captures the plugin, the call and the save arguments so that one FizzMediaStorePlugin save can
 * run later as a Runnable. run passes the same four arguments to either method.
 */
package app.bridge;

import cc.welvalia.app.FizzMediaStorePlugin;

/** Runs one of two FizzMediaStorePlugin save operations, chosen by {@code action}. */
public final class MediaStoreTask implements Runnable {
    public final com.getcapacitor.f0_2 call;
    public final String subfolder;
    public final String fileName;
    public final boolean replace;
    public final FizzMediaStorePlugin plugin;
    public final int action;

    public MediaStoreTask(FizzMediaStorePlugin plugin, com.getcapacitor.f0_2 call,
                          String fileName, String subfolder, boolean replace, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
        this.fileName = fileName;
        this.subfolder = subfolder;
        this.replace = replace;
    }

    @Override
    public final void run() {
        // Only action 0 selects saveFromUrl; any other value falls through to saveFromData.
        switch (action) {
            case ACTION_FROM_URL -> FizzMediaStorePlugin.saveFromUrl(plugin, call, fileName, subfolder, replace);
            default -> FizzMediaStorePlugin.saveFromData(plugin, call, fileName, subfolder, replace);
        }
    }

    static final int ACTION_FROM_URL = 0;
}
