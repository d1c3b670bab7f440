/*
 * Runnable that runs one FizzCallPlugin action chosen by kind: 0 stops the ongoing call, and every
 * other value dismisses the incoming one.
 */
package app.bridge;

import cc.welvalia.app.FizzCallPlugin;

public final class CallPluginTask implements Runnable {
    public final int kind;
    public final FizzCallPlugin plugin;

    public CallPluginTask(FizzCallPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FizzCallPlugin.invokeStopOngoing(plugin);
                return;
            default:
                FizzCallPlugin.invokeDismissIncoming(plugin);
                return;
        }
    }
}
