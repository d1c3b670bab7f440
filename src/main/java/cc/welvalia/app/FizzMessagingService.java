/*
 * Receives FCM data messages and new registration tokens. Only messages whose fizz is "1" and kind
 * is "new_msg" are handled, and they stop early when AppContext.inForeground is set or when the
 * private prefs lack the loggedIn flag. When CompatUiHelper.runtimeName is null or "native", the
 * handler submits ModeTask(2) or calls tryAutoLogin, then polls for up to 8 seconds from arrival
 * for connectedAt or a pending call invite. If polling ends without either, conversations are
 * refreshed unless the mode is native and isSessionFresh holds.
 */
package cc.welvalia.app;

import android.content.Context;
import android.util.Log;

import app.bridge.CallInviteNotifier;
import app.bridge.CompatUiHelper;
import app.bridge.ModeTask;
import app.bridge.NotificationChannelSetup;
import app.bridge.OpenImBridge;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import core.AppContext;

import java.util.Map;

/**
 * FCM 推送接收服务。
 *
 * 仅处理 fizz=1、kind=new_msg 的数据推送，其它信封只记日志忽略。
 * app 不在前台且已登录（loggedIn）时：native 通道下尝试拉起 IM 连接并短暂等待确认；
 * 连接未确认或非 native 通道时刷新本地会话。
 */
public class FizzMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"1".equals(data.get("fizz")) || !"new_msg".equals(data.get("kind"))) {
            Log.i("FizzPush", "ignore unknown push envelope");
            return;
        }
        // init runs before the foreground check, so it happens for every accepted message, and it
        // runs again below.
        OpenImBridge.init(this);
        if (AppContext.inForeground) {
            return;
        }
        Context context = AppContext.context;
        if (context == null
                || !context
                        .getSharedPreferences("fz_push_prefs", MODE_PRIVATE)
                        .getBoolean("loggedIn", false)) {
            return;
        }
        long tFcmStart = System.currentTimeMillis();
        String runtime = CompatUiHelper.runtimeName;
        // A null mode counts as native.
        if ("native".equals(runtime == null ? "native" : runtime)) {
            OpenImBridge.init(this);
            boolean startedLogin;
            // With a current user id the task goes to the executor and counts as started;
            // otherwise the result of tryAutoLogin decides whether to wait.
            if (OpenImBridge.currentUserId != null) {
                OpenImBridge.executor.execute(new ModeTask(2));
                startedLogin = true;
            } else {
                startedLogin = OpenImBridge.tryAutoLogin(this);
            }
            if (startedLogin) {
                // 最多等 8 秒：广播接收器已接管或有来电时直接结束，连接确认后再做收尾判断
                long deadline = tFcmStart + 8_000L;
                // Polls every 200 ms against a deadline measured from arrival. Once isSessionFresh
                // reports true, it waits another 300 ms for connectedAt or an invite and then
                // stops waiting.
                while (System.currentTimeMillis() < deadline) {
                    if (NotificationChannelSetup.connectedAt >= tFcmStart || CallInviteNotifier.currentInvite != null) {
                        return;
                    }
                    if (OpenImBridge.isSessionFresh(tFcmStart)) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException ignore) {
                            Thread.currentThread().interrupt();
                        }
                        if (NotificationChannelSetup.connectedAt >= tFcmStart || CallInviteNotifier.currentInvite != null) {
                            return;
                        }
                        break;
                    }
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // The mode is read again because it may have changed during the wait.
        String currentRuntime = CompatUiHelper.runtimeName;
        if (!"native".equals(currentRuntime == null ? "native" : currentRuntime)
                || !OpenImBridge.isSessionFresh(tFcmStart)) {
            // Runs when the mode is not native, or when isSessionFresh is false, which includes
            // waits that timed out or never started.
            NotificationChannelSetup.refreshConversations(this, null);
        }
    }

    @Override
    public final void onNewToken(String token) {
        // Passes each new registration token to FizzPushPlugin.onToken.
        FizzPushPlugin.onToken(token);
    }
}
