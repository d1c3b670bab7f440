/*
 * Gives the web layer, through Capacitor, a persistent device id, device details and control over
 * the native window. Window changes are posted to the UI thread and the call is resolved at once,
 * before they run. The wish for FLAG_SECURE is kept in static state so reapplySecure can restore
 * it on another activity instance.
 */
package cc.welvalia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import ui.StatusBarBackground;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import util.SecureStore;
import app.bridge.DeviceHasher;

/**
 * Fizz device + native-screen bridge:
 *  - getDeviceId: a stable device id, kept in the app's store. On first use it is taken
 *    from the Flutter shared preferences, else derived from ANDROID_ID, else a random UUID.
 *  - getDeviceInfo: manufacturer, model and OS version.
 *  - setThemeMode: stores the app's light/dark setting and switches the splash screen theme.
 *  - setSecure: FLAG_SECURE on the activity window.
 *  - setBarColors: tints the status (top) and navigation (bottom) bar background.
 */
@CapacitorPlugin(name = "FizzDevice")
public class FizzDevicePlugin extends Plugin {

    @PluginMethod
    public void getDeviceId(PluginCall call) {
        JSObject out = new JSObject();
        Context appContext = getContext().getApplicationContext();
        // Every id read and write goes through this store under the key "device_id_v1".
        SecureStore store = new SecureStore(appContext, 3);
        String id = store.get("device_id_v1");
        // A valid stored id returns at once, without reading any fallback source.
        if (!DeviceHasher.isValid(id)) {
            id = null;
            String flutterId = null;
            // Both fallback sources are read before taking the lock; a failed read leaves null.
            try {
                flutterId = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getString("flutter.deviceID", null);
            } catch (Exception ignored) { }
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) { }
            // The lock and second read mean two concurrent first calls store one id and both
            // return it, as long as every writer locks DeviceHasher.class.
            synchronized (DeviceHasher.class) {
                // Another caller may have stored an id in the meantime.
                String stored = store.get("device_id_v1");
                if (DeviceHasher.isValid(stored)) {
                    id = stored;
                } else {
                    // The Flutter id is trimmed before it is checked; if it still fails isValid,
                    // the ANDROID_ID-derived id is tried, and a random UUID is the last resort.
                    if (flutterId != null) {
                        id = flutterId.trim();
                    }
                    if (!DeviceHasher.isValid(id)) {
                        id = DeviceHasher.fromAndroidId(androidId);
                    }
                    if (!DeviceHasher.isValid(id)) {
                        id = UUID.randomUUID().toString();
                    }
                    // Once stored, later calls take the fast path, so even a random UUID stays
                    // stable.
                    store.put("device_id_v1", id);
                }
            }
        }
        out.put("deviceId", id);
        call.resolve(out);
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        JSObject out = new JSObject();
        // Null Build fields become "" so the web layer always receives strings.
        out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        out.put("model", Build.MODEL == null ? "" : Build.MODEL);
        out.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        call.resolve(out);
    }

    // Tint the status (top) + navigation (bottom) bars.
    // Missing colours leave the bars as they are; unparseable ones reject the call.
    @PluginMethod
    public void setBarColors(PluginCall call) {
        final String top = call.getString("top", null);
        final String bottom = call.getString("bottom", null);
        final AppCompatActivity activity = getActivity();
        // If either colour is missing, both bars stay unchanged and the call still succeeds.
        if (activity == null || top == null || bottom == null) {
            call.resolve();
            return;
        }
        final int topColor;
        final int bottomColor;
        try {
            // Both colours are parsed before any UI work, so one bad value changes nothing; for
            // example "#FF0000" parses to opaque red.
            topColor = Color.parseColor(top);
            bottomColor = Color.parseColor(bottom);
        } catch (IllegalArgumentException e) {
            call.reject("bad color", null, (Exception) null);
            return;
        }
        // The static colours are set before a new StatusBarBackground is installed on the decor
        // view.
        activity.runOnUiThread(() -> {
            StatusBarBackground.topColor = topColor;
            StatusBarBackground.bottomColor = bottomColor;
            StatusBarBackground.active = true;
            if (activity != null && StatusBarBackground.active) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setBackground(new StatusBarBackground(decorView));
            }
        });
        call.resolve();
    }

    // Native screenshot / screen-recording block (FLAG_SECURE).
    @PluginMethod
    public void setSecure(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false.
        final boolean secure = Boolean.TRUE.equals(call.getBoolean("value", false));
        // Stored even when there is no activity, so reapplySecure can use it later.
        sSecureWanted = secure;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> { applySecureWindowNow(activity, secure); });
        }
        call.resolve();
    }

    // Store the app's light/dark theme and switch the splash screen theme to match.
    @PluginMethod
    public void setThemeMode(PluginCall call) {
        // Any mode other than "dark", including a missing one, is treated as light.
        final boolean dark = "dark".equals(call.getString("mode", "light"));
        // apply() writes in the background, so the preference may not be on disk when the call
        // resolves.
        getContext().getSharedPreferences("fizz_shell", Context.MODE_PRIVATE)
                .edit().putBoolean("theme_dark", dark).apply();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                applyThemeModeSplash(activity, dark);
            });
        }
        call.resolve();
    }

    // ----- native window helpers -----

    private static volatile boolean sSecureWanted;

    private static void applySecure(Activity activity, boolean secure) {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // Re-apply FLAG_SECURE to the activity window while the protection is wanted.
    public static void reapplySecure(Activity activity) {
        // Only adds the flag and never clears it, so a window stays as it is when the protection
        // is not wanted.
        if (sSecureWanted) applySecure(activity, true);
    }

    private static void applySecureWindowNow(Activity activity, boolean secure) {
        applySecure(activity, secure);
    }

    private static void applyThemeModeSplash(Activity activity, boolean dark) {
        // Only from SDK 33; light passes 0 instead of a style, and failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                activity.getSplashScreen().setSplashScreenTheme(
                        dark ? R.style.AppTheme_NoActionBarLaunchDark : 0);
            } catch (Exception ignored) { }
        }
    }
}
