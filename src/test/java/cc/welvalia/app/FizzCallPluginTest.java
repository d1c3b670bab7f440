/*
 * Exercises the FizzCall plugin and the incoming-call notifier through FizzHost, which calls
 * plugin methods with JSON arguments, feeds IM SDK listener events and exposes posted
 * notifications, started activities and listener events. setUp resets static state shared across
 * tests, the current invite, dismissed rooms, the SDK's sent list and login user, the bridge's
 * user id and the foreground counters, before starting a new host, since those statics would
 * otherwise carry over. Tests cover rings driven by IM messages, the Answer and Decline buttons,
 * invite checks, the ongoing-call service with audio routing, and permission and settings queries.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;

import app.bridge.CallInviteNotifier;
import app.bridge.OpenImBridge;
import app.start.FizzHost;

import core.AppContext;

import java.util.List;

import open_im_sdk.Open_im_sdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FizzCallPluginTest {
    /**
     * Invite used by ringing(); roomID r1 and inviter bob are expected to come back in the accept
     * event and in the decline signal.
     */
    private static final String INVITE = "{\"roomID\":\"r1\",\"inviterUserID\":\"bob\",\"mediaType\":\"video\",\"timeout\":30}";
    private FizzHost host;

    @Before
    public void setUp() {
        CallInviteNotifier.currentInvite = null;
        CallInviteNotifier.dismissedRooms.clear();
        Open_im_sdk.sent.clear();
        Open_im_sdk.loginUserID = "";
        OpenImBridge.currentUserId = null;
        AppContext.activityCount = 0;
        AppContext.inForeground = false;
        host = FizzHost.start();
    }

    private void login() {
        String config = "{\"apiAddr\":\"https://api.example\",\"wsAddr\":\"wss://ws.example\"}";
        // initSDK takes the API address and the whole config as one JSON string, hence the quote;
        // login signs in as user me, whom the IM-driven invite lists as invitee.
        host.call("FizzImSdk", "invoke", "{\"method\":\"initSDK\",\"args\":[\"https://api.example\"," + JSONObject.quote(config) + "]}");
        host.call("FizzImSdk", "invoke", "{\"method\":\"login\",\"args\":[\"https://api.example\",\"me\",\"tk\"]}");
    }

    /** Fires the call style's Answer or Decline button as the system does. */
    private void press(Notification n, String extra) throws Exception {
        PendingIntent button = n.extras.getParcelable(extra, PendingIntent.class);
        // Activity buttons are replayed by delivering their saved intent to the host; other
        // buttons are sent and the host idled 300 ms so their handler has run before the test
        // checks results.
        if (shadowOf(button).isActivityIntent()) {
            host.deliver(new Intent(shadowOf(button).getSavedIntent()));
        } else {
            button.send();
            host.idle(300);
        }
    }

    private Notification ringing() {
        assertTrue(host.call("FizzCall", "showIncoming", "{\"caller\":\"Bob\",\"invite\":" + INVITE + "}").optBoolean("success"));
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void ringsForAnInviteFromTheImServerUntilItEnds() throws Exception {
        login();
        // The host is backgrounded before the invite arrives, so the ring is checked while the app
        // is not in the foreground.
        host.background(true);
        // customType 200 carries an invite; the later message with 201 for the same roomID ends
        // the ring, removing the notification and clearing isRinging.
        String invite = "{\"customType\":200,\"data\":{\"roomID\":\"r9\",\"inviteeUserIDList\":[\"me\"],\"mediaType\":\"audio\",\"timeout\":30}}";
        host.imEvent("OnAdvancedMsgListener", "onRecvNewMessage", message("bob", invite));
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        assertEquals("call_incoming_v1", shown.get(0).getChannelId());
        assertEquals("Bob", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.activity().getString(R.string.fz_call_voice_invite),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The 30 second invite timeout becomes timeoutAfter in milliseconds, checked with 2 000 ms
        // of tolerance.
        assertEquals(30_000, shown.get(0).getTimeoutAfter(), 2_000);
        assertTrue(host.call("FizzCall", "isRinging", "{}").getJSONObject("data").getBoolean("ringing"));

        host.imEvent("OnAdvancedMsgListener", "onRecvNewMessage", message("bob", "{\"customType\":201,\"data\":{\"roomID\":\"r9\"}}"));
        assertTrue(host.notifications().isEmpty());
        assertFalse(host.call("FizzCall", "isRinging", "{}").getJSONObject("data").getBoolean("ringing"));
    }

    /**
     * Wraps a signalling envelope as an incoming custom message: contentType 110, sender id and
     * nickname, send time, and the envelope as the customElem data string.
     */
    static String message(String from, String envelope) throws Exception {
        return new JSONObject().put("contentType", 110).put("sendID", from).put("senderNickname", "Bob")
                .put("sendTime", System.currentTimeMillis())
                .put("customElem", new JSONObject().put("data", envelope)).toString();
    }

    @Test
    public void acceptBecomesAnEventOnlyWithThisInstallsSignature() throws Exception {
        String listener = host.listen("FizzCall", "callAction");
        Notification n = ringing();
        // The copy keeps the content intent but replaces fz_sig; it must raise no callAction event
        // and leave the notification posted.
        Intent forged = new Intent(shadowOf(n.contentIntent).getSavedIntent()).putExtra("fz_sig", "forged");
        host.deliver(forged);
        assertTrue(host.events(listener).isEmpty());
        assertEquals(1, host.notifications().size());

        press(n, Notification.EXTRA_ANSWER_INTENT);
        List<JSONObject> events = host.events(listener);
        assertEquals(1, events.size());
        assertEquals("accept", events.get(0).getString("action"));
        assertEquals("r1", events.get(0).getJSONObject("invite").getString("roomID"));
        assertEquals("Bob", events.get(0).getString("caller"));
        assertTrue(host.notifications().isEmpty());
        // Accepting sets show-when-locked and turn-screen-on on the activity; dismissIncoming with
        // releaseLockScreen true clears both.
        assertTrue(shadowOf(host.activity()).getShowWhenLocked() && shadowOf(host.activity()).getTurnScreenOn());
        host.call("FizzCall", "dismissIncoming", "{\"releaseLockScreen\":true}");
        assertFalse(shadowOf(host.activity()).getShowWhenLocked() || shadowOf(host.activity()).getTurnScreenOn());
    }

    @Test
    public void declineWithoutListenerSendsTheSignalThroughTheSdk() throws Exception {
        login();
        Notification n = ringing();
        // With no callAction listener registered, decline is expected to go out through the IM
        // SDK: one message to bob whose envelope has customType 202 for room r1, with r1 then
        // recorded in dismissedRooms.
        press(n, Notification.EXTRA_DECLINE_INTENT);
        assertTrue(host.notifications().isEmpty());
        assertEquals(1, Open_im_sdk.sent.size());
        JSONObject sent = new JSONObject(Open_im_sdk.sent.get(0));
        assertEquals("bob", sent.getString("recvID"));
        JSONObject envelope = new JSONObject(sent.getJSONObject("customElem").getString("data"));
        assertEquals(202, envelope.getInt("customType"));
        assertEquals("r1", envelope.getJSONObject("data").getString("roomID"));
        assertTrue(CallInviteNotifier.dismissedRooms.containsKey("r1"));

        // An invite without roomID is refused with BAD_INVITE.
        JSONObject bad = host.call("FizzCall", "declineNative", "{\"invite\":{}}");
        assertEquals("BAD_INVITE", bad.getJSONObject("error").getString("code"));
    }

    @Test
    public void showIncomingChecksTheInviteAndFloorsTheTimeout() throws Exception {
        JSONObject bad = host.call("FizzCall", "showIncoming", "{\"invite\":{\"timeout\":30}}");
        assertFalse(bad.getBoolean("success"));
        assertEquals("BAD_INVITE", bad.getJSONObject("error").getString("code"));

        // A 2 second timeout is raised to 5 000 ms, and with no caller the title falls back to the
        // unknown-caller string.
        host.call("FizzCall", "showIncoming", "{\"invite\":{\"roomID\":\"r2\",\"timeout\":2}}");
        Notification n = host.notifications().get(0);
        assertEquals(5_000, n.getTimeoutAfter());
        assertEquals(host.activity().getString(R.string.fz_call_unknown_caller),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Dismissing by roomID removes the notification and clears the current invite.
        host.call("FizzCall", "dismissIncoming", "{\"roomID\":\"r2\"}");
        assertTrue(host.notifications().isEmpty());
        assertNull(CallInviteNotifier.currentInvite);
    }

    @Test
    public void ongoingCallNeedsTheMicrophoneAndRestoresAudioRouting() throws Exception {
        // Without RECORD_AUDIO startOngoing reports started false; once microphone and camera are
        // granted, a video call starts FizzCallService.
        assertFalse(host.call("FizzCall", "startOngoing", "{}").getJSONObject("data").getBoolean("started"));
        shadowOf(FizzHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertTrue(host.call("FizzCall", "startOngoing", "{\"video\":true}").getJSONObject("data").getBoolean("started"));
        Intent started = shadowOf(FizzHost.app()).getNextStartedService();
        assertEquals(FizzCallService.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured start intent, so its foreground type reflects the
        // video flag and combines microphone and camera.
        FizzCallService service = Robolectric.buildService(FizzCallService.class, started).create().startCommand(0, 1).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
                service.getForegroundServiceType());
        assertEquals("call_ongoing", shadowOf(service).getLastForegroundNotification().getChannelId());

        AudioManager am = FizzHost.app().getSystemService(AudioManager.class);
        // Speaker on switches audio to communication mode with the speakerphone on; stopOngoing
        // must restore normal mode and turn the speaker off.
        host.call("FizzCall", "setSpeaker", "{\"on\":true}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        host.call("FizzCall", "stopOngoing", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals("normal", host.call("FizzCall", "getRingerMode", "{}").getJSONObject("data").getString("mode"));
    }

    @Test
    public void permissionsAndSettingsPages() throws Exception {
        shadowOf(FizzHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA is granted, so microphone reads false and camera true.
        JSONObject media = host.call("FizzCall", "getMediaPermissions", "{}").getJSONObject("data");
        assertFalse(media.getBoolean("microphone"));
        assertTrue(media.getBoolean("camera"));
        JSONObject state = host.call("FizzCall", "getPermissionState", "{}").getJSONObject("data");
        assertEquals("granted", state.getString("notifications"));
        assertEquals("other", state.getString("rom"));
        assertEquals("granted", state.getString("backgroundPopup"));

        // Under this test device background popups are reported granted and their settings open
        // the app details page.
        assertEquals("details", host.call("FizzCall", "openBackgroundPopupSettings", "{}").getJSONObject("data").getString("opened"));
        assertTrue(host.starts().get(0).contains("APPLICATION_DETAILS_SETTINGS"));
        host.call("FizzCall", "openFullScreenIntentSettings", "{}");
        assertTrue(host.starts().get(0).contains("MANAGE_APP_USE_FULL_SCREEN_INTENT"));
    }
}
