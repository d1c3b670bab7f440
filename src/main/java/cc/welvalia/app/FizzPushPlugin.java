/*
 * Exposes push notification functions to the web layer as the Capacitor plugin FizzPush: fetching
 * and deleting the Firebase messaging token, checking and requesting the notification permission,
 * storing push preferences, and passing message notification actions to NotificationChannelSetup.
 * load stores the instance in a static field so the static onToken can forward token refreshes to
 * listeners. Both load and handleOnNewIntent route intents through handleIntent to emit
 * notificationTap. A permission request is held in pendingPerm and settled once by settlePerm,
 * either on resume after a pause or by a 1.5 second fallback timer.
 */
package cc.welvalia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import core.AppContext;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import intents.IntentSignature;

import launcher.RomUtils;

import app.bridge.NotificationChannelSetup;
import app.bridge.PluginCallback;
import app.bridge.PushPluginTask;

@CapacitorPlugin(name = "FizzPush")
public class FizzPushPlugin extends Plugin {

  /**
   * Request code passed with the POST_NOTIFICATIONS request; settlement here is driven by
   * lifecycle callbacks and a timer.
   */
  private static final int REQ_NOTIFICATIONS = 7301;

  /** 当前插件实例，供 onToken 转发令牌刷新；未加载时为 null。 */
  private static volatile FizzPushPlugin instance;

  /** 将新的推送令牌通过 tokenRefresh 事件通知前端。 */
  public static void onToken(String token) {
    // Reads the volatile field once into a local, so a concurrent handleOnDestroy clearing it
    // cannot null it between the check and the call; tokens arriving before load or after destroy
    // are dropped.
    FizzPushPlugin p = instance;
    if (p == null) return;
    JSObject data = new JSObject();
    data.put("token", token);
    p.notifyListeners("tokenRefresh", data);
  }

  /**
   * The single in-flight requestPermission call; while it is non-null, further requests are
   * rejected with BUSY.
   */
  private PluginCall pendingPerm;
  /**
   * Set when the activity pauses while a request is outstanding, taken as a sign the system dialog
   * appeared; it hands settlement to resume and stops the timer from settling early.
   */
  private boolean permPaused;

  @Override
  public void load() {
    instance = this;
    NotificationChannelSetup.ensureChannels(getContext());
    // Handles the intent that started the activity, so a notification tap that cold-starts the app
    // is still delivered.
    handleIntent(getActivity().getIntent());
  }

  @Override
  public void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    handleIntent(intent);
  }

  /** 通知点击：取出 conversationID，经 notificationTap 交给前端（事件保留到有监听者）。 */
  private void handleIntent(Intent intent) {
    if (intent == null
        || !"cc.welvalia.app.OPEN_CONVERSATION".equals(intent.getAction())) {
      return;
    }
    // 校验未通过的 Intent 不派发，仅清除 action。
    if (!IntentSignature.isTrustedIntent(getContext(), intent)) {
      intent.setAction(null);
      return;
    }
    JSObject data = new JSObject();
    String cid = intent.getStringExtra("fz_conversation_id");
    // When the extra is missing the event is still sent, just without a conversationID key.
    if (cid != null) data.put("conversationID", cid);
    notifyListeners("notificationTap", data, true);
    intent.setAction(null); // 避免重复派发
  }

  @Override
  public void handleOnPause() {
    super.handleOnPause();
    // Only a pause during an outstanding request counts; pauses at other times leave the flag
    // alone.
    if (pendingPerm != null)
      permPaused = true;
  }

  @Override
  public void handleOnResume() {
    super.handleOnResume();
    // Settles when the user returns from the dialog; a resume without a prior pause does nothing,
    // leaving the timer in charge.
    if (pendingPerm != null && permPaused)
      settlePerm();
  }

  @Override
  public void handleOnDestroy() {
    // Clears the static only if it still points here, so a newer instance loaded before this one
    // is destroyed keeps receiving tokens.
    if (instance == this) instance = null;
    super.handleOnDestroy();
  }

  // ------------------------------------------------------------------
  // Token
  // ------------------------------------------------------------------

  @PluginMethod
  public void getToken(PluginCall call) {
    Context ctx = getContext();
    // Rejects early with UNAVAILABLE when no FirebaseApp is initialised, before FirebaseMessaging
    // is touched.
    if (FirebaseApp.getApps(ctx).isEmpty()) {
      call.reject("Firebase 未配置", "UNAVAILABLE", (Exception) null);
      return;
    }

    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PluginCallback<>(call, 1));
  }

  public static void completeGetToken(PluginCall call, Task<?> t) {
    // A successful task with a null result counts as failure; a failure with no exception
    // reports "unknown".
    if (t.isSuccessful() && t.getResult() != null) {
      JSObject r = new JSObject();
      r.put("token", t.getResult());
      call.resolve(r);
    } else {
      Throwable e = t.getException();
      call.reject("取推送令牌失败：" + (e == null ? "unknown" : e.getMessage()), "UNAVAILABLE",
          (Exception) null);
    }
  }

  @PluginMethod
  public void deleteToken(PluginCall call) {
    Context ctx = getContext();
    // Without Firebase there is nothing to delete, so this resolves rather than rejecting as
    // getToken does.
    if (FirebaseApp.getApps(ctx).isEmpty()) {
      call.resolve();
      return;
    }
    // Resolves whether or not deletion succeeded; errors never reach the caller.
    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new PluginCallback<>(call, 0));
  }

  public static void completeDeleteToken(PluginCall call, Task<?> t) {
    call.resolve();
  }

  // ------------------------------------------------------------------
  // Permission
  // ------------------------------------------------------------------

  private String notificationState() {
    Context ctx = getContext();
    NotificationManagerCompat n = NotificationManagerCompat.from(ctx);
    // Reflects only whether notifications are enabled for the app as a whole.
    return n.areNotificationsEnabled() ? "granted" : "denied";
  }

  /** 打开本应用的系统通知设置，不可用时退回应用详情页。 */
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Context ctx = getContext();
    String pkg = ctx.getPackageName();
    // The per-app notification screen is tried from Android O on; below that, or when
    // tryStartActivity returns false, the app details page is opened, and the call resolves either
    // way.
    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && RomUtils.tryStartActivity(ctx,
              new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)))) {
      RomUtils.tryStartActivity(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", pkg, null)));
    }
    call.resolve();
  }

  @PluginMethod
  public void checkPermission(PluginCall call) {
    JSObject r = new JSObject();
    r.put("notifications", notificationState());
    call.resolve(r);
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    // Below Android 13 there is no runtime prompt, and if notifications are already on there is
    // nothing to ask, so both cases just report the current state.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      checkPermission(call);
      return;
    }
    if (pendingPerm != null) {
      call.reject("已有权限请求在进行", "BUSY", (Exception) null);
      return;
    }
    // Resets the pause flag before showing the dialog, so a pause left over from an earlier
    // request cannot settle this one early.
    pendingPerm = call;
    permPaused = false;
    getActivity().runOnUiThread(new PushPluginTask(this, 1));
  }

  public static void launchPermissionRequest(FizzPushPlugin p) {
    ActivityCompat.requestPermissions(p.getActivity(),
        new String[] { "android.permission.POST_NOTIFICATIONS" }, REQ_NOTIFICATIONS);
    // 若权限对话框未使 Activity 暂停，1.5 秒后直接结算。
    new Handler(Looper.getMainLooper()).postDelayed(new PushPluginTask(p, 0), 1500);
  }

  public static void settlePermUnlessPaused(FizzPushPlugin p) {
    if (!p.permPaused)
      p.settlePerm();
  }

  @PluginMethod
  public void setPrefs(PluginCall call) {
    // Missing fields default to an empty list and false, so a call with no arguments records a
    // logged-out state and clears all notifications.
    JSArray arr = call.getArray("mutedConversationIDs", new JSArray());
    boolean logged = Boolean.TRUE.equals(call.getBoolean("loggedIn", false));
    boolean dnd = Boolean.TRUE.equals(call.getBoolean("globalDnd", false));
    AppContext.context.getSharedPreferences("fz_push_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("loggedIn", logged)
        .putBoolean("globalDnd", dnd)
        .putString("muted", arr == null ? "[]" : arr.toString())
        .apply();
    if (!logged) {
      // 未登录：取消所有通知并复位通知记录。
      Context ctx = getContext();
      NotificationManagerCompat.from(ctx).cancelAll();
      NotificationChannelSetup.reset(ctx);
    }
    call.resolve();
  }

  @PluginMethod
  public void notifyMessage(PluginCall call) {
    JSArray arr = call.getArray("clientMsgIDs", new JSArray());
    String[] cids = new String[arr.length()];
    // Missing or null entries become null in the array passed on.
    for (int i = 0; i < cids.length; i++) cids[i] = arr.optString(i, null);
    NotificationChannelSetup.notifyMessage(getContext(), call.getString("conversationID", null), cids);
    call.resolve();
  }

  @PluginMethod
  public void retractMessage(PluginCall call) {
    NotificationChannelSetup.retractMessage(getContext(), call.getString("clientMsgID", null));
    call.resolve();
  }

  @PluginMethod
  public void clearMessageNotification(PluginCall call) {
    NotificationChannelSetup.clearMessageNotifications(getContext());
    call.resolve();
  }

  private void settlePerm() {
    // Takes and clears the call first, so whichever of the resume path or the timer runs second
    // finds null and returns.
    PluginCall c = pendingPerm;
    pendingPerm = null;
    if (c == null)
      return;
    // permanentlyDenied is false whenever notifications are enabled or there is no activity.
    JSObject r = new JSObject();
    String state = notificationState();
    r.put("notifications", state);
    // 已拒绝且系统不再显示权限说明时，视为永久拒绝。
    r.put("permanentlyDenied", "denied".equals(state)
        && getActivity() != null
        && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
            "android.permission.POST_NOTIFICATIONS"));
    c.resolve(r);
  }
}
