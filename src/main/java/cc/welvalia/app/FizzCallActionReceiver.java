/*
 * Handles the decline button of an incoming-call notification without opening the app. It clears
 * the notification and parses the invite JSON from the intent. If a listener is present, it hands
 * the decline to JavaScript through FizzCallPlugin; otherwise it sends the decline signal and
 * dismisses the invite natively on a background thread.
 */
package cc.welvalia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import app.bridge.CallInviteNotifier;

/**
 * 通知「拒绝」动作的接收器：无需打开应用，清除来电通知并处理拒绝。
 */
public class FizzCallActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"cc.welvalia.app.CALL_DECLINE".equals(intent.getAction())) return;
        // Cleared before parsing, so a missing or malformed invite still removes the notification.
        CallInviteNotifier.clearIncomingNotification(context);

        JSONObject invite = null;
        try {
            String raw = intent.getStringExtra("fz_call_invite");
            invite = new JSONObject(raw);
        } catch (Exception e) {
            return;
        }
        final JSONObject inv = invite;

        // 优先交给 JS 处理
        boolean sentToJs = FizzCallPlugin.emitAction("decline", inv, null);
        if (sentToJs) return;

        // JS 未监听：在后台线程发拒绝信令并关闭来电
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                CallInviteNotifier.sendDeclineSignal(inv);
                CallInviteNotifier.dismissInvite(context, inv.optString("roomID"));
            } finally {
                pr.finish();
            }
        }, "fz-call-decline").start();
    }
}
