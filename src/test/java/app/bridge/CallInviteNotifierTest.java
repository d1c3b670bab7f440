/*
 * Feeds CallInviteNotifier.handleInvite call signals built as IM message JSON. It then checks,
 * through the notification manager, when an incoming-call notification rings, how long it rings
 * and which end signals cancel it. The current invite, the set of dismissed rooms and AppContext's
 * foreground flag are statics that outlive a test, so they are cleared before each one. Type 200
 * is the invite, and 201 to 206 are used as end signals. The tests expect an end signal to cancel
 * the ringing only when its room matches the ringing room.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import core.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallInviteNotifierTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CallInviteNotifier.currentInvite = null;
        CallInviteNotifier.dismissedRooms.clear();
        AppContext.inForeground = false;
    }

    /** A call signal from {@code from} sent {@code ageMs} ago (no sendTime when negative, no data when null). */
    private static JSONObject signal(String from, int type, String data, long ageMs) throws Exception {
        // The message has contentType 110, with customType and the optional data nested as a JSON
        // string inside customElem.data, so the notifier has to parse two levels.
        JSONObject m = new JSONObject().put("contentType", 110).put("sendID", from).put("senderNickname", "Bob")
                .put("customElem", new JSONObject().put("data", "{\"customType\":" + type + (data == null ? "" : ",\"data\":" + data) + "}"));
        // A negative age leaves sendTime out, which exercises the path with no send time.
        if (ageMs >= 0) m.put("sendTime", System.currentTimeMillis() - ageMs);
        return m;
    }

    private static String invite(String room, int timeout) {
        // "me" is the second invitee, so the notifier has to look past the first entry of the
        // list.
        return "{\"roomID\":\"" + room + "\",\"inviteeUserIDList\":[\"x\",\"me\"],\"timeout\":" + timeout + "}";
    }

    private StatusBarNotification[] shown() {
        return ctx.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /**
     * Clears before and after, so each check starts and ends with nothing shown. It is true only
     * if the invite was handled and exactly one notification was posted.
     */
    private boolean rings(JSONObject signal) {
        CallInviteNotifier.clearIncomingNotification(ctx);
        boolean handled = CallInviteNotifier.handleInvite(ctx, signal, "me");
        boolean ringing = shown().length == 1;
        CallInviteNotifier.clearIncomingNotification(ctx);
        return handled && ringing;
    }

    @Test
    public void onlyCallSignalsAreHandled() throws Exception {
        assertFalse(CallInviteNotifier.handleInvite(ctx, new JSONObject().put("contentType", 101), "me"));
        // Type 300 is not a call signal, and 201 with no data names no room, so both are refused.
        // Type 200 with "{}" is handled but posts nothing.
        assertFalse(CallInviteNotifier.handleInvite(ctx, signal("bob", 300, invite("r", 30), 0), "me"));
        assertFalse(CallInviteNotifier.handleInvite(ctx, signal("bob", 201, null, 0), "me"));
        assertTrue(CallInviteNotifier.handleInvite(ctx, signal("bob", 200, "{}", 0), "me"));
        assertEquals(0, shown().length);
    }

    @Test
    public void endSignalsDismissTheRingingRoomOnly() throws Exception {
        // Type 205 carries its room as callId, and the others carry it as roomID. dismissedRooms
        // is cleared each round so that r1 can ring again after the previous round dismissed it.
        for (String end : new String[] {"201", "202", "203", "204", "206", "205"}) {
            CallInviteNotifier.dismissedRooms.clear();
            assertTrue(CallInviteNotifier.handleInvite(ctx, signal("bob", 200, invite("r1", 30), 0), "me"));
            String other = end.equals("205") ? "{\"callId\":\"r2\"}" : "{\"roomID\":\"r2\"}";
            // An end signal for another room, r2, leaves the r1 notification in place.
            CallInviteNotifier.handleInvite(ctx, signal("bob", Integer.parseInt(end), other, 0), "me");
            assertEquals(end, 1, shown().length);
            String same = other.replace("r2", "r1");
            assertTrue(CallInviteNotifier.handleInvite(ctx, signal("bob", Integer.parseInt(end), same, 0), "me"));
            assertEquals(end, 0, shown().length);
            assertNull(CallInviteNotifier.currentInvite);
        }
    }

    @Test
    public void invitesThatMustNotRing() throws Exception {
        assertTrue(rings(signal("bob", 200, invite("r1", 30), 0)));
        // Nothing rings for one's own invite, for an invite that does not list "me", for one older
        // than its 30 s timeout, while the app is in the foreground, or for a room already
        // dismissed.
        assertFalse(rings(signal("me", 200, invite("r1", 30), 0)));
        assertFalse(rings(signal("bob", 200, invite("r1", 30).replace("\"me\"", "\"you\""), 0)));
        assertFalse(rings(signal("bob", 200, invite("r1", 30), 31_000)));
        AppContext.inForeground = true;
        assertFalse(rings(signal("bob", 200, invite("r1", 30), 0)));
        AppContext.inForeground = false;
        CallInviteNotifier.dismissInvite(ctx, "r1");
        assertFalse(rings(signal("bob", 200, invite("r1", 30), 0)));
    }

    @Test
    public void ringTimeIsWhatIsLeftWithFloors() throws Exception {
        CallInviteNotifier.handleInvite(ctx, signal("bob", 200, invite("r1", 30), 12_000), "me");
        // A 30 s timeout sent 12 s ago leaves about 18 s; the delta of 1 s absorbs test run time.
        assertEquals(18_000, shown()[0].getNotification().getTimeoutAfter(), 1_000);
        // timeout floored at 10 s, ring time at 5 s
        CallInviteNotifier.handleInvite(ctx, signal("bob", 200, invite("r2", 3), 8_000), "me");
        // A timeout of 3 is raised to 10 s. Sent 8 s ago, that leaves 2 s, which is raised to the
        // 5 s floor. The newer invite r2 replaces r1 as currentInvite.
        Notification n = shown()[0].getNotification();
        assertEquals(5_000, n.getTimeoutAfter());
        assertEquals("r2", CallInviteNotifier.currentInvite.getString("roomID"));
        // At 11 s old the invite is past its floored 10 s timeout, so nothing rings.
        assertFalse(rings(signal("bob", 200, invite("r3", 3), 11_000)));
        // no sendTime: the whole timeout
        CallInviteNotifier.handleInvite(ctx, signal("bob", 200, "{\"roomID\":\"r4\",\"inviteeUserIDList\":[\"me\"]}", -1), "me");
        // The r4 invite has no timeout field and no sendTime, and it rings for the whole 60 s.
        assertEquals(60_000, shown()[0].getNotification().getTimeoutAfter());
    }
}
