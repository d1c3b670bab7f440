/*
 * Checks the FizzDevice plugin through FizzHost: where the device id comes from and that it
 * persists, device info, bar colours drawn on the decor view, the secure window flag carried to a
 * new activity, and the stored theme mode. UI calls are followed by host.idle so their effect is
 * visible before the window is inspected.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import app.bridge.DeviceHasher;
import app.start.FizzHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.StatusBarBackground;
import util.SecureStore;

@RunWith(RobolectricTestRunner.class)
public class FizzDevicePluginTest {
    private FizzHost host;

    @Before
    public void setUp() {
        host = FizzHost.start();
    }

    private String deviceId() throws Exception {
        return host.call("FizzDevice", "getDeviceId", "{}").getJSONObject("data").getString("deviceId");
    }

    /**
     * Removes the id kept in SecureStore and sets the flutter.deviceID preference, so the next
     * lookup falls through to that preference; a null argument removes the key, as
     * SharedPreferences.Editor.putString does with null.
     */
    private static void forgetStoredId(String flutterId) {
        new SecureStore(FizzHost.app(), 3).remove("device_id_v1");
        FizzHost.app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.deviceID", flutterId).commit();
    }

    @Test
    public void deviceIdComesFromStoreThenFlutterThenAndroidId() throws Exception {
        forgetStoredId(null);
        // With neither source present a valid id is produced, and the second call returns the same
        // value, showing it was stored.
        String first = deviceId();
        assertTrue(DeviceHasher.isValid(first));
        assertEquals(first, deviceId());

        forgetStoredId(" flutter-id-1234 ");
        // The preference value is trimmed before use.
        assertEquals("flutter-id-1234", deviceId());

        // not valid is expected to be refused, so the id comes from ANDROID_ID through
        // DeviceHasher.fromAndroidId.
        forgetStoredId("not valid");
        Settings.Secure.putString(FizzHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(DeviceHasher.fromAndroidId("a1b2c3"), deviceId());
    }

    @Test
    public void deviceInfo() throws Exception {
        JSONObject data = host.call("FizzDevice", "getDeviceInfo", "{}").getJSONObject("data");
        assertEquals(android.os.Build.MODEL, data.getString("model"));
        assertEquals(android.os.Build.VERSION.RELEASE, data.getString("osVersion"));
    }

    @Test
    public void barColorsPaintTheDecorOrRejectABadColor() {
        View decor = host.activity().getWindow().getDecorView();
        // Arguments are relaxed JSON with unquoted keys and single quotes; #FF0000 is expected as
        // the opaque ARGB int 0xFFFF0000.
        JSONObject ok = host.call("FizzDevice", "setBarColors", "{top:'#FF0000', bottom:'#00FF00'}");
        host.idle(50);
        assertTrue(ok.optBoolean("success"));
        assertTrue(decor.getBackground() instanceof StatusBarBackground);
        assertEquals(0xFFFF0000, StatusBarBackground.topColor);
        assertEquals(0xFF00FF00, StatusBarBackground.bottomColor);

        Object before = decor.getBackground();
        // A colour that does not parse yields the message bad color and leaves the very same
        // background object on the decor.
        JSONObject bad = host.call("FizzDevice", "setBarColors", "{top:'red!', bottom:'#00FF00'}");
        host.idle(50);
        assertEquals("bad color", bad.optJSONObject("error").optString("message"));
        assertSame(before, decor.getBackground());
    }

    private boolean secureFlag() {
        return (host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void secureWindowIsKeptOnANewActivity() {
        host.call("FizzDevice", "setSecure", "{value:true}");
        host.idle(50);
        assertTrue(secureFlag());
        // Starting a new host brings up a new activity, which must already carry FLAG_SECURE.
        host = FizzHost.start();
        assertTrue(secureFlag());
        host.call("FizzDevice", "setSecure", "{value:false}");
        host.idle(50);
        assertEquals(false, secureFlag());
    }

    @Test
    public void themeModeIsStored() {
        host.call("FizzDevice", "setThemeMode", "{mode:'dark'}");
        assertTrue(FizzHost.app().getSharedPreferences("fizz_shell", 0).getBoolean("theme_dark", false));
        // A call without mode must not leave theme_dark true.
        host.call("FizzDevice", "setThemeMode", "{}");
        assertNotEquals(true, FizzHost.app().getSharedPreferences("fizz_shell", 0).getBoolean("theme_dark", false));
    }
}
