/*
 * Forwards a completed Task to FizzPushPlugin together with the held plugin call: kind 0
 * completes token deletion and every other kind completes token retrieval.
 */
package app.bridge;

import cc.welvalia.app.FizzPushPlugin;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class PluginCallback<T> implements OnCompleteListener<T> {
    public final int kind;
    public final com.getcapacitor.PluginCall call;

    public PluginCallback(com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final void onComplete(Task<T> result) {
        switch (kind) {
            case 0:
                FizzPushPlugin.completeDeleteToken(call, result);
                return;
            default:
                FizzPushPlugin.completeGetToken(call, result);
                return;
        }
    }
}
