/*
 * Capacitor plugin that exposes call features to JavaScript: incoming-call notifications and their
 * button actions, an ongoing-call service, screen and lock-screen window flags, speaker routing,
 * and permission and ROM-specific settings queries. Notification actions arrive two ways. Launch
 * intents delivered to the activity become callAction events in handleIntent, and broadcast
 * declines come through the static INSTANCE via emitAction. INSTANCE is set in load and cleared
 * only by the same instance in handleOnDestroy. setSpeaker records that it changed audio routing,
 * and stopOngoing undoes routing through resetAudioRoute only in that case.
 */
package cc.welvalia.app;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import intents.IntentSignature;

import launcher.RomUtils;

import org.json.JSONObject;

import app.bridge.CallInviteNotifier;
import app.bridge.CallPluginTask;

/**
 * 原生通话插件：前台服务 + 来电通知 + 音频路由 + 权限查询。
 */
@CapacitorPlugin(name = "FizzCall")
public class FizzCallPlugin extends Plugin {

    /** 当前实例：供 FizzCallActionReceiver 把「通知按钮」事件直接派给 JS。 */
    private static volatile FizzCallPlugin INSTANCE;
    /**
     * Set to true once setSpeaker has changed the audio mode or route. resetAudioRoute restores
     * defaults only while this is set, so stopping a call never resets routing that this plugin
     * did not change.
     */
    private boolean audioTouched = false;

    /** 由 FizzCallActionReceiver 调用：JS 在听则派发事件并返回 true，否则 false。 */
    public static boolean emitAction(String action, JSONObject invite, String caller) {
        // The volatile field is read into a local once, so handleOnDestroy clearing it between the
        // null check and the emit cannot cause a null dereference.
        FizzCallPlugin ins = INSTANCE;
        if (ins == null || !ins.hasListeners("callAction")) return false;
        ins.emit(action, invite, caller);
        return true;
    }

    @Override
    public void load() {
        INSTANCE = this;
        // 冷启：处理通知按钮拉起的 Activity intent
        handleIntent(getActivity().getIntent());
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void handleOnDestroy() {
        // Cleared only if it still points to this instance, so a newer plugin instance that has
        // already replaced it stays attached.
        if (INSTANCE == this) INSTANCE = null;
        super.handleOnDestroy();
    }

    /** 处理来自通知的 intent（CALL_INCOMING / CALL_ACCEPT）：转交给 JS。 */
    private void handleIntent(Intent intent) {
        // Only the incoming and accept actions are handled; any other action returns without
        // touching the intent.
        if (intent == null) return;
        String action = intent.getAction();
        String type;
        if ("cc.welvalia.app.CALL_INCOMING".equals(action)) {
            type = "incoming";
        } else if ("cc.welvalia.app.CALL_ACCEPT".equals(action)) {
            type = "accept";
        } else {
            return;
        }
        // An intent that fails IntentSignature.isTrustedIntent also has its action cleared, so a later
        // pass over the same intent stops at the action check.
        if (!IntentSignature.isTrustedIntent(getContext(), intent)) {
            intent.setAction(null);
            return;
        }
        // Only accept clears the notification here; incoming leaves it showing.
        if ("accept".equals(type)) {
            // 接听：清除来电通知
            CallInviteNotifier.clearIncomingNotification(getContext());
        }
        // A missing or malformed invite extra makes the JSONObject constructor throw, so no event
        // is sent, but the action is still cleared below.
        try {
            JSONObject invite = new JSONObject(intent.getStringExtra("fz_call_invite"));
            emit(type, invite, intent.getStringExtra("fz_call_caller"));
        } catch (Exception ignore) {}
        intent.setAction(null); // 防止同一 intent 被重复处理
    }

    private void emit(String action, JSONObject invite, String caller) {
        JSObject data = new JSObject();
        data.put("action", action);
        data.put("invite", invite);
        if (caller != null) data.put("caller", caller);
        // The third argument asks Capacitor to keep the event until a listener consumes it. An
        // event from a cold-start intent therefore still reaches JavaScript that registers its
        // listener later. emitAction instead checks hasListeners first and returns false when no
        // listener is present.
        notifyListeners("callAction", data, true);
    }

    /** 当前是否正在响铃 */
    @PluginMethod
    public void isRinging(PluginCall call) {
        JSObject ret = new JSObject();
        // Ringing depends only on whether CallInviteNotifier holds a current invite.
        ret.put("ringing", CallInviteNotifier.currentInvite != null);
        JSONObject current = CallInviteNotifier.currentInvite;
        if (current != null) ret.put("invite", current);
        call.resolve(ret);
    }

    /** 显示来电通知 */
    @PluginMethod
    public void showIncoming(PluginCall call) {
        JSONObject invite = call.getObject("invite", null);
        // A non-empty roomID is required; otherwise the call is rejected with code BAD_INVITE.
        if (invite == null || invite.optString("roomID", "").isEmpty()) {
            call.reject("invite.roomID 缺失", "BAD_INVITE", (Exception) null);
            return;
        }
        // timeout is in seconds, defaults to 60 and has a floor of 5, then is turned into
        // milliseconds. For example, 30 gives 30000, 2 or -10 gives 5000, and a missing value
        // gives 60000.
        long timeoutMs = Math.max(5L, invite.optLong("timeout", 60L)) * 1000L;
        CallInviteNotifier.showIncomingCall(getContext(), invite, call.getString("caller", ""), timeoutMs);
        call.resolve();
    }

    /** 主动关闭来电响铃。 */
    @PluginMethod
    public void dismissIncoming(PluginCall call) {
        String roomID = call.getString("roomID", null);
        // With a roomID only that invite is dismissed; without one, only the incoming notification
        // is cleared.
        if (roomID != null && !roomID.isEmpty()) {
            CallInviteNotifier.dismissInvite(getContext(), roomID);
        } else {
            CallInviteNotifier.clearIncomingNotification(getContext());
        }
        // 仅 releaseLockScreen=true 时撤销锁屏显示与亮屏设置
        if (Boolean.TRUE.equals(call.getBoolean("releaseLockScreen", false))) {
            // Window flags are changed on the UI thread. The activity is read again inside the
            // runnable because it may be gone by the time the runnable runs.
            getActivity().runOnUiThread(new CallPluginTask(this, 1));
        }
        call.resolve();
    }

    /** 常亮开关：on=true → 保持亮屏；on=false → 清除，恢复系统默认超时息屏。 */
    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // A missing or null on value counts as false, which clears the flag.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    /** 停止通话前台服务，恢复音频路由与锁屏显示设置 */
    @PluginMethod
    public void stopOngoing(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, FizzCallService.class);
        // The service is stopped first, then the audio is reset, then the lock-screen flags are
        // cleared asynchronously. The call resolves before that UI work runs.
        ctx.stopService(svc);
        resetAudioRoute();
        getActivity().runOnUiThread(new CallPluginTask(this, 0));
        call.resolve();
    }

    /** The UI-thread part of dismissIncoming {releaseLockScreen:true} (CallPluginTask kind 1). */
    public static void invokeDismissIncoming(FizzCallPlugin plugin) {
        Activity activity = plugin.getActivity();
        if (activity == null) return;
        // From API 27 the activity-level helpers are used; earlier versions clear the
        // matching window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** The UI-thread part of stopOngoing (CallPluginTask kind 0). */
    public static void invokeStopOngoing(FizzCallPlugin plugin) {
        // 恢复锁屏显示设置
        invokeDismissIncoming(plugin);
    }

    /** 获取通知、全屏通知与后台弹出界面的权限状态 */
    @PluginMethod
    public void getPermissionState(PluginCall call) {
        JSObject ret = new JSObject();
        boolean notificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        ret.put("notifications", notificationsEnabled ? "granted" : "denied");
        boolean fullScreenEnabled;
        // Before API 34 no runtime check is made, so full-screen intents are reported as granted.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            fullScreenEnabled = manager != null && manager.canUseFullScreenIntent();
        } else {
            fullScreenEnabled = true;
        }
        ret.put("fullScreenIntent", fullScreenEnabled ? "granted" : "denied");
        // Stays unknown unless a ROM-specific check succeeds. Any exception thrown by a check
        // leaves it unknown.
        String backgroundPopup = "unknown";
        Context context = getContext();
        String rom = RomUtils.getRom();
        switch (rom) {
            case "xiaomi":
                try {
                    AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    // checkOpNoThrow is reached by reflection, with the op code passed as a plain
                    // int along with this app's uid and package. Only MODE_ALLOWED counts as
                    // granted.
                    int mode = (int) AppOpsManager.class
                            .getMethod("checkOpNoThrow", int.class, int.class, String.class)
                            .invoke(ops, 10021, android.os.Process.myUid(), context.getPackageName());
                    backgroundPopup = mode == AppOpsManager.MODE_ALLOWED ? "granted" : "denied";
                } catch (Exception ignored) {
                }
                break;
            case "vivo":
                Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
                String pkg = context.getPackageName();
                // Looks up this package's row in a vendor content provider. A null cursor, no row
                // or a missing currentstate column leaves the state unknown.
                try (Cursor cursor = context.getContentResolver().query(uri, null, "pkgname = ?",
                        new String[]{pkg}, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("currentstate");
                        if (index >= 0) {
                            int current = cursor.getInt(index);
                            // 0 = 允许
                            backgroundPopup = current == 0 ? "granted" : "denied";
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case "other":
                // The other ROM category is assumed to allow background popups. Any getRom value
                // not matched above stays unknown.
                backgroundPopup = "granted";
                break;
            default:
                break;
        }
        ret.put("backgroundPopup", backgroundPopup);
        ret.put("rom", RomUtils.getRom());
        call.resolve(ret);
    }

    /** 跳转到 ROM 级后台弹出界面权限的设置页（小米/vivo 走不通时退回应用详情页）。 */
    @PluginMethod
    public void openBackgroundPopupSettings(PluginCall call) {
        // Set to rom only when the vendor intent was started. Otherwise details is reported,
        // whether or not the fallback page actually opened.
        String opened = "details";
        Context context = getContext();
        String pkg = context.getPackageName();
        Intent rom = null;
        String sys = RomUtils.getRom();
        switch (sys) {
            case "xiaomi":
                rom = new Intent("miui.intent.action.APP_PERM_EDITOR")
                        .putExtra("extra_pkgname", pkg);
                break;
            case "vivo":
                rom = new Intent().setComponent(new ComponentName(
                            "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
                            .putExtra("packagename", pkg);
                break;
            default:
                break;
        }
        // The vendor intent is tried first when one was built. The app details page is tried only
        // when there is no vendor intent or starting it failed.
        if (rom == null || !RomUtils.tryStartActivity(context, rom)) {
            RomUtils.tryStartActivity(context, new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)));
            opened = "details";
        } else {
            opened = "rom";
        }
        JSObject ret = new JSObject();
        ret.put("opened", opened);
        call.resolve(ret);
    }

    /** 跳转到"全屏通知 / 锁屏弹窗"权限对应的系统设置页。
     *  Android 14+ 先试专用的 MANAGE_APP_USE_FULL_SCREEN_INTENT 页，8.0+ 再试应用通知设置页，
     *  都打不开时退回应用详情页。
     */
    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        Context context = getContext();
        String pkg = context.getPackageName();
        boolean opened = false;
        if (Build.VERSION.SDK_INT >= 34) {
            opened = RomUtils.tryStartActivity(context, new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.fromParts("package", pkg, null)));
        }
        if (!opened && Build.VERSION.SDK_INT >= 26) {
            opened = RomUtils.tryStartActivity(context, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
        }
        if (!opened) {
            RomUtils.tryStartActivity(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", pkg, null)));
        }
        // Resolves without reporting which page, if any, was opened.
        call.resolve();
    }

    /** 查询媒体权限状态：返回 { microphone, camera } 是否已授权。 */
    @PluginMethod
    public void getMediaPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        // Each value is a boolean from a runtime permission check.
        ret.put("microphone", granted("android.permission.RECORD_AUDIO"));
        ret.put("camera", granted("android.permission.CAMERA"));
        call.resolve(ret);
    }

    /** 启动通话前台服务。缺麦克风权限或启动失败时返回 started=false。 */
    @PluginMethod
    public void startOngoing(PluginCall call) {
        JSObject ret = new JSObject();
        boolean started = false;
        Context context = getContext();
        // Sent to the service as the video extra; a missing value counts as false.
        boolean cam = Boolean.TRUE.equals(call.getBoolean("video", false));
        // Without RECORD_AUDIO the service is not started, and the call still resolves with
        // started=false rather than rejecting.
        if (ContextCompat.checkSelfPermission(
                context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent svc = new Intent(context, FizzCallService.class).putExtra("video", cam);
                // From API 26 the service is started through ContextCompat.startForegroundService;
                // earlier versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, svc);
                } else {
                    context.startService(svc);
                }
                started = true;
            } catch (Exception ignored) {
                // 启动服务失败：返回 started=false
            }
        }
        ret.put("started", started);
        call.resolve(ret);
    }

    /** 查询铃声模式：silent / vibrate / normal。 */
    @PluginMethod
    public void getRingerMode(PluginCall call) {
        AudioManager am = audio();
        int mode;
        // Without an AudioManager the mode is reported as normal.
        if (am == null) {
            mode = AudioManager.RINGER_MODE_NORMAL;
        } else {
            mode = am.getRingerMode();
        }
        JSObject ret = new JSObject();
        ret.put("mode", mode == AudioManager.RINGER_MODE_SILENT ? "silent"
                : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal");
        call.resolve(ret);
    }

    /** 音频路由：on=true 外放 / false 听筒。 */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        AudioManager am = audio();
        if (am == null) {
            call.resolve();
            return;
        }
        // Set before the mode changes, so a later resetAudioRoute undoes them.
        audioTouched = true;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // From API 31 the communication device is chosen explicitly. If no built-in speaker is
        // listed, no device is set and only setSpeakerphoneOn below takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                // 选用内置扬声器作为通话设备
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        am.setCommunicationDevice(d);
                        break;
                    }
                }
            } else {
                am.clearCommunicationDevice();
            }
        }
        // Applied on every API level, in addition to device selection on newer ones.
        am.setSpeakerphoneOn(on);
        call.resolve();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resetAudioRoute() {
        AudioManager am = audio();
        if (am == null || !audioTouched) return;
        // Cleared first, so a second reset does nothing until setSpeaker runs again.
        audioTouched = false;
        // Undoes setSpeaker in reverse order: the communication device, then the speakerphone,
        // then the mode back to normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        }
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }

    private AudioManager audio() {
        // May return null, so every caller checks the result before use.
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

	/** 原生拒绝来电：后台线程发拒绝信令并关闭对应来电。 */
  @PluginMethod
  public void declineNative(PluginCall call) {
      // Uses the same roomID check as showIncoming.
      JSObject invite = call.getObject("invite", null);
      if (invite == null || invite.optString("roomID", "").isEmpty()) {
          call.reject("invite.roomID 缺失", "BAD_INVITE", (Exception) null);
          return;
      }
      // The signal and dismissal run off the calling thread, and the call resolves only after both
      // finish.
      new Thread(() -> {
          CallInviteNotifier.sendDeclineSignal(invite);
          CallInviteNotifier.dismissInvite(getContext(), invite.optString("roomID"));
          call.resolve();
      }, "fz-call-decline").start();
  }
}
