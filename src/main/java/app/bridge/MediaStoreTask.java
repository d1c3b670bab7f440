/*
 * Captures the plugin, the call and the save arguments so that one FizzMediaStorePlugin save can
 * run later as a Runnable. run passes the same four arguments to either method.
 */
package app.bridge;

import cc.welvalia.app.FizzMediaStorePlugin;

import com.getcapacitor.PluginCall;

/** Runs one of two FizzMediaStorePlugin save operations, chosen by {@code action}. */
public final class MediaStoreTask implements Runnable {
    public final PluginCall call;
    /** The URL for action 0, the base64 data otherwise. */
    public final String source;
    public final String fileName;
    public final boolean video;
    public final FizzMediaStorePlugin plugin;
    public final int action;

    public MediaStoreTask(FizzMediaStorePlugin plugin, PluginCall call,
                          String source, String fileName, boolean video, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
        this.source = source;
        this.fileName = fileName;
        this.video = video;
    }

    @Override
    public final void run() {
        // Only action 0 selects saveFromUrl; any other value falls through to saveFromData.
        switch (action) {
            case ACTION_FROM_URL -> FizzMediaStorePlugin.saveFromUrl(plugin, call, source, fileName, video);
            default -> FizzMediaStorePlugin.saveFromData(plugin, call, source, fileName, video);
        }
    }

    public static final int ACTION_FROM_URL = 0;
}
