/*
 * Runnable that performs one FizzPushPlugin permission step chosen by kind: 0 settles the
 * permission call unless the plugin is paused, every other value launches the permission request.
 */
package app.bridge;

import cc.welvalia.app.FizzPushPlugin;

public final class PushPluginTask implements Runnable {
    public final int kind;
    public final FizzPushPlugin plugin;

    public PushPluginTask(FizzPushPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FizzPushPlugin.settlePermUnlessPaused(plugin);
                return;
            default:
                FizzPushPlugin.launchPermissionRequest(plugin);
                return;
        }
    }
}
