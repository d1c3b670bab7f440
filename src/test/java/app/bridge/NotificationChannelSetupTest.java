/*
 * Checks NotificationChannelSetup's channels and its message notifications: one per conversation
 * tag, with text counting the unread messages still behind it. The helper's stored state,
 * AppContext's activity count and foreground flag, and the loggedIn preference persist between
 * tests, so setUp resets the helper, marks the app as backgrounded with no activities and writes
 * loggedIn true into fz_push_prefs. The last test checks that AppContext tracks foreground through
 * the activity lifecycle and reports each change to its listener.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.start.FizzHost;
import core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelSetupTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        NotificationChannelSetup.reset(ctx);
        AppContext.activityCount = 0;
        AppContext.inForeground = false;
        // commit writes synchronously, so the flag is in place before the first call.
        ctx.getSharedPreferences("fz_push_prefs", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
    }

    /** "tag: text" of each message notification shown. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // The tag is the conversation id and is null for notifications posted without one,
            // which prints as "null".
            out.add(n.getTag() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    @Test
    public void channelsAreCreated() {
        NotificationChannelSetup.ensureChannels(ctx);
        NotificationChannel incoming = nm.getNotificationChannel("call_incoming_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, incoming.getImportance());
        assertTrue(incoming.getSound() != null && incoming.shouldVibrate() && incoming.canShowBadge());
        assertEquals(Notification.VISIBILITY_PUBLIC, incoming.getLockscreenVisibility());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("call_ongoing").getImportance());
        assertTrue(nm.getNotificationChannel(NotificationChannelSetup.MESSAGE_CHANNEL) != null);
    }

    @Test
    public void retractBookkeeping() {
        // The duplicate m1 counts once and the null id not at all, so c1 shows 1 message.
        NotificationChannelSetup.notifyMessage(ctx, "c1", new String[] {"m1", "m1", null});
        NotificationChannelSetup.notifyMessage(ctx, "c2", new String[] {"m2", "m3"});
        // Retracting m3 takes c2 from two messages to one; retracting an unknown id changes
        // nothing.
        NotificationChannelSetup.retractMessage(ctx, "m3");
        NotificationChannelSetup.retractMessage(ctx, "unknown");
        assertEquals(List.of("c1: 1 new message", "c2: 1 new message"), shown());
        // Retracting the last remaining message of c2 removes its notification.
        NotificationChannelSetup.retractMessage(ctx, "m2");
        assertEquals(List.of("c1: 1 new message"), shown());

        // Dismissed by the user: a retract does not bring it back, and a new message counts from one.
        nm.cancel("c1", NotificationChannelSetup.MESSAGE_ID);
        NotificationChannelSetup.retractMessage(ctx, "m1");
        assertTrue(shown().isEmpty());
        NotificationChannelSetup.notifyMessage(ctx, "c1", new String[] {"m4"});
        assertEquals(List.of("c1: 1 new message"), shown());
    }

    @Test
    public void eachUnfetchedPushCountsOnce() {
        // Each call with a null second argument counts one more unread push under a null tag, so
        // two calls read "2 new messages".
        NotificationChannelSetup.refreshConversations(ctx, null);
        NotificationChannelSetup.refreshConversations(ctx, null);
        assertEquals(List.of("null: 2 new messages"), shown());
    }

    @Test
    public void trackerFlipsForegroundAndTellsTheListener() {
        FizzHost host = FizzHost.start();
        List<Boolean> told = new ArrayList<>();
        // The listener records every foreground change in order.
        AppContext.listener = told::add;
        // Backgrounding the host drops activityCount to 0 and tells the listener false; returning
        // tells it true.
        host.background(true);
        assertEquals(0, AppContext.activityCount);
        host.background(false);
        assertEquals(List.of(false, true), told);
        assertTrue(AppContext.inForeground);
        // The listener is static, so it is cleared to keep it from reaching later tests.
        AppContext.listener = null;
    }
}
