/*
 * Forwards a completed n2.i_2 result to FizzPushPlugin together with the held plugin call: kind 0
 * completes token deletion and every other kind completes token retrieval.
 */
package app.bridge;

import cc.welvalia.app.FizzPushPlugin;

public final class PluginCallback implements n2.d {
    public final int kind;
    public final com.getcapacitor.f0_2 plugin;

    public PluginCallback(com.getcapacitor.f0_2 plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void d(n2.i_2 result) {
        switch (kind) {
            case 0:
                FizzPushPlugin.completeDeleteToken(plugin, result);
                return;
            default:
                FizzPushPlugin.completeGetToken(plugin, result);
                return;
        }
    }
}
