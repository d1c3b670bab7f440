/*
 * Checks how FizzMessagingService handles an incoming data push, fed in through host.push with a
 * map payload. A push is acted on only when it carries the fizz marker with kind new_msg, the app
 * is in the background and the push prefs say logged in. Then, on the native runtime with stored
 * credentials, it logs the SDK in and waits up to eight seconds for the session or a call invite,
 * posting the generic message notice only when that wait yields neither; without credentials the
 * notice is posted. setUp resets the process and the channel setup state, and tearDown clears the
 * static current invite so it cannot leak into another test.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.CallInviteNotifier;
import app.bridge.CompatUiHelper;
import app.bridge.NotificationChannelSetup;
import app.bridge.OpenImBridgeTest;
import app.start.FizzHost;
import open_im_sdk.Open_im_sdk;

@RunWith(RobolectricTestRunner.class)
public class FizzMessagingServiceTest {
    /**
     * Minimal payload that passes the envelope check: the fizz marker plus the new_msg kind.
     */
    private static final Map<String, String> NEW_MSG = Map.of("fizz", "1", "kind", "new_msg");
    private FizzHost host;

    @Before
    public void setUp() throws Exception {
        OpenImBridgeTest.resetProcess();
        NotificationChannelSetup.reset(null);
        host = FizzHost.start();
    }

    @After
    public void tearDown() {
        CallInviteNotifier.currentInvite = null;
    }

    /**
     * Writes one string into a named private SharedPreferences file; commit makes it visible
     * before the push is delivered.
     */
    private void prefs(String file, String key, String value) {
        FizzHost.app().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Stores the native IM config with the given data directory and a uid/token pair, which is
     * what the service logs in with from a push.
     */
    private void storeCredentials(String dataDir) {
        prefs("fz_native_im", "config", "{\"apiAddr\":\"https://api.example\",\"wsAddr\":\"wss://ws.example\","
                + "\"dataDir\":\"" + dataDir + "\"}");
        prefs("fz_secure_store", "uid", "u1");
        prefs("fz_secure_store", "tk", "t1");
    }

    @Test
    public void pushInTheBackgroundPostsTheNoticeWithoutASession() {
        String taps = host.listen("FizzPush", "notificationTap");
        host.call("FizzPush", "setPrefs", "{\"loggedIn\":true}");
        host.background(true);
        host.push(NEW_MSG);
        // No credentials are stored here, so no login is tried and the notice is posted.
        assertEquals(1, host.notifications().size());
        // The notice names no conversation: the tap reaches the page without one.
        host.tap(host.notifications().get(0), null);
        assertFalse(host.events(taps).get(0).has("conversationID"));
    }

    @Test
    public void envelopeForegroundAndLoggedOutAreIgnored() {
        host.call("FizzPush", "setPrefs", "{\"loggedIn\":true}");
        // Each push below fails one condition in turn: foreground, a kind other than new_msg, no
        // fizz marker, and logged out after setPrefs with an empty object.
        host.push(NEW_MSG);
        host.background(true);
        host.push(Map.of("fizz", "1", "kind", "other"));
        host.push(Map.of("kind", "new_msg"));
        host.call("FizzPush", "setPrefs", "{}");
        host.push(NEW_MSG);
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void storedCredentialsConnectTheSessionAndNoNoticeIsPosted() {
        // A real data directory lets the login connect its session.
        storeCredentials(FizzHost.app().getFilesDir() + "/im");
        host.call("FizzPush", "setPrefs", "{\"loggedIn\":true}");
        host.background(true);
        long before = System.currentTimeMillis();
        host.push(NEW_MSG);
        // The push logged u1 into the SDK and set connectedAt during this push, so the connected
        // session takes the place of the notice.
        assertEquals("u1", Open_im_sdk.loginUserID);
        assertTrue(NotificationChannelSetup.connectedAt >= before);
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void waitEndsOnAnInviteOrAfterEightSeconds() throws Exception {
        host.call("FizzPush", "setPrefs", "{\"loggedIn\":true}");
        host.background(true);
        // A login that cannot start its session: the wait runs out and the notice is posted.
        storeCredentials("");
        long before = System.currentTimeMillis();
        host.push(NEW_MSG);
        // push returns only after the wait, so the elapsed time is at least the 8 s limit.
        assertTrue(System.currentTimeMillis() - before >= 8000);
        assertEquals(1, host.notifications().size());

        // Clears the notice so the next check starts from none.
        host.call("FizzPush", "clearMessageNotification", "{}");
        // A current call invite ends the wait early and suppresses the message notice.
        CallInviteNotifier.currentInvite = new JSONObject().put("roomID", "r1");
        before = System.currentTimeMillis();
        host.push(NEW_MSG);
        assertTrue(System.currentTimeMillis() - before < 8000);
        assertTrue(host.notifications().isEmpty());

        // Not the native runtime: no login, the notice at once.
        CompatUiHelper.runtimeName = "wasm";
        host.push(NEW_MSG);
        assertEquals(1, host.notifications().size());
    }
}
