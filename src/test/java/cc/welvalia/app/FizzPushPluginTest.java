/*
 * Exercises the FizzPush plugin's message notifications, token handling and notification
 * permission flow through FizzHost. Notifications are driven by notifyMessage and retractMessage
 * with client message IDs, and the shown text counts the IDs not yet retracted. setPrefs carries
 * the login, mute and do-not-disturb settings that decide whether anything is posted. Taps come
 * back to the page as notificationTap events, while a conversation intent whose signature does not
 * verify produces none.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.NotificationChannelSetup;
import app.bridge.OpenImBridgeTest;
import app.start.FizzHost;

@RunWith(RobolectricTestRunner.class)
public class FizzPushPluginTest {
    private FizzHost host;

    @Before
    public void setUp() throws Exception {
        OpenImBridgeTest.resetProcess();
        NotificationChannelSetup.reset(null);
        host = FizzHost.start();
    }

    private JSONObject push(String method, String options) {
        return host.call("FizzPush", method, options);
    }

    /**
     * Returns the text of the first shown notification, or null when none is shown, so retracting
     * down to zero can be checked as null.
     */
    private String shownText() {
        List<Notification> shown = host.notifications();
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageNotificationsRetractAndTap() {
        String taps = host.listen("FizzPush", "notificationTap");
        push("setPrefs", "{\"loggedIn\":true}");
        // One conversation with two message IDs gives a single notification counting both.
        push("notifyMessage", "{\"conversationID\":\"c1\",\"clientMsgIDs\":[\"m1\",\"m2\"]}");
        assertEquals(1, host.notifications().size());
        assertEquals("2 new messages", shownText());
        // Retracting one ID recounts the same notification rather than removing it.
        push("retractMessage", "{\"clientMsgID\":\"m1\"}");
        assertEquals("1 new message", shownText());

        host.tap(host.notifications().get(0), null);
        assertEquals("c1", host.events(taps).get(0).optString("conversationID"));
        // An open-conversation intent whose fz_sig does not verify is ignored, so the tap count
        // stays at one.
        host.deliver(new Intent(host.activity(), MainActivity.class).setAction("cc.welvalia.app.OPEN_CONVERSATION")
                .putExtra("fz_conversation_id", "c9").putExtra("fz_sig", "forged"));
        assertEquals(1, host.events(taps).size());

        push("retractMessage", "{\"clientMsgID\":\"m2\"}");
        // Retracting the last ID removes the notification.
        assertNull(shownText());
        push("notifyMessage", "{\"conversationID\":\"c2\",\"clientMsgIDs\":[\"m3\"]}");
        push("notifyMessage", "{\"conversationID\":\"c3\",\"clientMsgIDs\":[\"m4\"]}");
        // clearMessageNotification removes the notices of every conversation at once.
        push("clearMessageNotification", "{}");
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void mutedDndAndLoggedOutPostNothing() {
        // c2 is muted, so its message posts nothing.
        push("setPrefs", "{\"loggedIn\":true,\"mutedConversationIDs\":[\"c2\"]}");
        push("notifyMessage", "{\"conversationID\":\"c2\",\"clientMsgIDs\":[\"m1\"]}");
        assertTrue(host.notifications().isEmpty());
        push("notifyMessage", "{\"conversationID\":\"c1\",\"clientMsgIDs\":[\"m1\"]}");
        // With global do-not-disturb on, m2 leaves the notice unchanged, still counting only m1.
        push("setPrefs", "{\"loggedIn\":true,\"globalDnd\":true}");
        push("notifyMessage", "{\"conversationID\":\"c1\",\"clientMsgIDs\":[\"m2\"]}");
        assertEquals("1 new message", shownText());

        // Logging out cancels everything and forgets m1: the next login counts from zero.
        push("setPrefs", "{}");
        assertTrue(host.notifications().isEmpty());
        push("notifyMessage", "{\"conversationID\":\"c1\",\"clientMsgIDs\":[\"m3\"]}");
        // While logged out, notifyMessage posts nothing.
        assertTrue(host.notifications().isEmpty());
        push("setPrefs", "{\"loggedIn\":true}");
        push("notifyMessage", "{\"conversationID\":\"c1\",\"clientMsgIDs\":[\"m3\"]}");
        assertEquals("1 new message", shownText());
    }

    @Test
    public void tokenIsUnavailableWithoutFirebaseAndRefreshReachesThePage() {
        // With no Firebase available getToken fails with UNAVAILABLE, while deleteToken still
        // reports success.
        JSONObject r = push("getToken", "{}");
        assertEquals("UNAVAILABLE", r.optJSONObject("error").optString("code"));
        assertTrue(push("deleteToken", "{}").optBoolean("success"));
        String refresh = host.listen("FizzPush", "tokenRefresh");
        // A token from the messaging service reaches the page as a tokenRefresh event once the
        // host has idled.
        new FizzMessagingService().onNewToken("t-1");
        host.idle(50);
        assertEquals("t-1", host.events(refresh).get(0).optString("token"));
    }

    @Test
    public void permissionPromptSettlesOnResumeOrAfterTheFallback() {
        // While notifications are enabled, both check and request answer granted.
        assertEquals("granted", push("checkPermission", "{}").optJSONObject("data").optString("notifications"));
        assertEquals("granted", push("requestPermission", "{}").optJSONObject("data").optString("notifications"));
        // Disabling notifications on the shadow manager makes the next request prompt for
        // POST_NOTIFICATIONS.
        shadowOf(host.activity().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        // send does not wait, so this request stays open while the prompt is up.
        String first = host.send("FizzPush", "requestPermission", "{}");
        host.idle(50);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
        // A second request while the first is open is refused with BUSY.
        assertEquals("BUSY", push("requestPermission", "{}").optJSONObject("error").optString("code"));
        // A pause then a resume settles the open request: still denied, and reported as
        // permanently denied.
        host.background(true);
        host.background(false);
        JSONObject data = answer(first).optJSONObject("data");
        assertEquals("denied", data.optString("notifications"));
        assertTrue(data.optBoolean("permanentlyDenied"));

        // No pause: the 1.5 s fallback settles it.
        String second = host.send("FizzPush", "requestPermission", "{}");
        host.idle(50);
        assertNull(answer(second));
        // idleFor runs the main-looper timers due within 1.5 s; the following idle lets the answer
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        host.idle(50);
        assertEquals("denied", answer(second).optJSONObject("data").optString("notifications"));

        // Opens the app's notification settings screen.
        push("openNotificationSettings", "{}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(FizzHost.app()).getNextStartedActivity().getAction());
    }

    /**
     * Finds the answer to a sent call by its callbackId among all received messages; null means it
     * has not been answered yet.
     */
    private JSONObject answer(String callbackId) {
        for (JSONObject a : host.received()) {
            if (callbackId.equals(a.optString("callbackId"))) return a;
        }
        return null;
    }
}
