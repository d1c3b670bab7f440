/*
 * Turns call-signal messages into the ringing incoming-call notification and removes it when the
 * call ends. handleInvite is the entry point: it unwraps the custom envelope with
 * extractCustomEnvelope, sends end-of-call types to dismissInvite, and passes a fresh type-200
 * invite addressed to the user, with its remaining ring time, to showIncomingCall. currentInvite and dismissedRooms are
 * the shared state: showIncomingCall records the posted invite, dismissInvite marks rooms over and
 * cancels only a matching alert, and clearIncomingNotification cancels id 907002, the id
 * showIncomingCall posts under. sendDeclineSignal separately queues a type-202 envelope on
 * OpenImBridge.executor and blocks briefly for it.
 */
package app.bridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cc.welvalia.app.FizzCallActionReceiver;
import cc.welvalia.app.MainActivity;
import cc.welvalia.app.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import core.AppContext;

import intents.IntentSignature;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts and clears the native incoming-call notification for call signals. */
public abstract class CallInviteNotifier {

    /** Invite whose incoming-call notification is currently posted, or null. */
    public static volatile JSONObject currentInvite = null;

    /** Rooms whose invites are already over. */
    public static final Map<String, Boolean> dismissedRooms =
            Collections.synchronizedMap(new LruMap(64, 0.75F, false));

    /** Signal types that end a pending invite. */
    public static final int[] endingTypes = {202, 203, 204, 206};

    /** Signal types that belong to a call. */
    public static final int[] inviteTypes = {200, 201, 202, 203, 204, 206};

    /** Activity intent for an incoming-call action, carrying the invite, the caller and a
     *  signature extra. */
    public static PendingIntent buildCallIntent(Context ctx, String action, JSONObject invite, String callerName,
            int requestCode) {
        // The invite travels as JSON text, so whoever receives the intent must parse it again;
        // SINGLE_TOP lets a MainActivity already at the top receive the intent instead of a second
        // instance being created.
        Intent intent = new Intent(ctx, MainActivity.class).setAction(action)
                .putExtra("fz_call_invite", invite.toString()).putExtra("fz_call_caller", callerName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fz_sig", IntentSignature.secret(ctx));
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so a
        // later invite with the same action and request code replaces the previous invite's JSON;
        // FLAG_IMMUTABLE keeps the holder from altering the intent.
        return PendingIntent.getActivity(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Returns the custom envelope of a content-type 110 message when it carries a
     *  {@code customType}, else null. */
    public static JSONObject extractCustomEnvelope(JSONObject inviteSignal) {
        // Every failure yields null: another content type, no customElem, data that is not JSON,
        // or JSON without customType; a missing data string parses as an empty object and so also
        // ends in null.
        if (inviteSignal.optInt("contentType") == 110) {
            JSONObject customElem = inviteSignal.optJSONObject("customElem");
            if (customElem != null) {
                try {
                    JSONObject env = new JSONObject(customElem.optString("data", "{}"));
                    if (env.has("customType")) {
                        return env;
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /** Hands a type-202 envelope wrapping {@code invite} to a background task and waits up to
     *  8 seconds for it. */
    public static void sendDeclineSignal(JSONObject invite) {
        try {
            JSONObject envelope = new JSONObject().put("customType", 202)
                    .put("data", invite);
            String payload = envelope.toString();
            String invitor = invite.optString("inviterUserID", "");
            // Nothing is queued when no user is logged in (OpenImBridge.currentUserId is null) or
            // the invite has no inviterUserID; JSON errors are swallowed the same way by the outer catch.
            if (OpenImBridge.currentUserId == null || invitor == null || invitor.isEmpty()) {
                return;
            }
            CountDownLatch latch = new CountDownLatch(1);
            boolean[] ok = {false};
            // The task gets the latch to count down; the caller blocks until that happens or 8
            // seconds pass, and returns the same way in both cases.
            OpenImBridge.executor.execute(new com.getcapacitor.DeferredTask(payload, latch, ok, invitor, 4));
            try {
                latch.await(8, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that await cleared, so code further up the calling
                // thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        } catch (Exception ignored) {
        }
    }

    /** Forgets the current invite and cancels the incoming-call notification. */
    public static void clearIncomingNotification(Context ctx) {
        currentInvite = null;
        // Clearing currentInvite first means a later dismissInvite for the same room no longer
        // matches anything.
        NotificationManagerCompat.from(ctx).cancel(907002);
    }

    /** Handles one call signal: rings for a fresh invite addressed to {@code selfId} and clears
     *  the alert once the call is over. Returns false when the message is not a call signal or
     *  carries no data. */
    public static boolean handleInvite(Context ctx, JSONObject signal, String selfId) {
        JSONObject inviteData = extractCustomEnvelope(signal);
        if (inviteData == null) {
            return false;
        }
        int customType = inviteData.optInt("customType");
        JSONObject data = inviteData.optJSONObject("data");
        // Type 205 is checked before the inviteTypes list because it is absent from that list and
        // names its room by callId instead of roomID; it counts as handled even when callId is
        // missing.
        if (customType == 205) {
            String callRoom = data != null ? data.optString("callId", "") : "";
            if (!callRoom.isEmpty()) {
                dismissInvite(ctx, callRoom);
            }
            return true;
        }
        boolean recognized = false;
        for (int q : inviteTypes) {
            if (q == customType) {
                recognized = true;
                break;
            }
        }
        if (!recognized) {
            return false;
        }
        // For recognized types false comes back only when data is missing; a missing roomID is
        // still reported as handled, with no effect.
        if (data == null) {
            return false;
        }
        String room = data.optString("roomID", "");
        if (room.isEmpty()) {
            return true;
        }
        // Every recognized type except 200 ends in dismissInvite: 202, 203, 204 and 206 through
        // this loop and 201 through the check below, so only 200 can ever ring.
        for (int p : endingTypes) {
            if (p == customType) {
                dismissInvite(ctx, room);
                return true;
            }
        }
        if (customType != 200) {
            dismissInvite(ctx, room);
            return true;
        }

        // Invites the user sent, and any invite seen while selfId is null, are consumed without
        // ringing.
        if (selfId == null || selfId.equals(signal.optString("sendID"))) {
            return true;
        }
        // Ringing needs selfId inside inviteeUserIDList; a missing list counts as not invited.
        boolean invited = false;
        JSONArray invitees = data.optJSONArray("inviteeUserIDList");
        if (invitees != null) {
            for (int i = 0; i < invitees.length(); i++) {
                if (selfId.equals(invitees.optString(i))) {
                    invited = true;
                }
            }
        }
        if (!invited) {
            return true;
        }

        // A room already marked over never rings again, so an invite handled after its room was
        // ended stays silent.
        if (dismissedRooms.containsKey(room)) {
            return true;
        }
        // timeout is read in seconds, defaults to 60 and is floored at 10: timeout 30 gives
        // totalMs 30000, and a sendTime 40 s old exceeds it, so that stale invite is dropped. A
        // sendTime of 0 skips the age check.
        long timeoutSec = Math.max(10L, data.optLong("timeout", 60L));
        long totalMs = timeoutSec * 1000L;
        long sendTime = signal.optLong("sendTime", 0L);
        if (sendTime > 0L && System.currentTimeMillis() - sendTime > totalMs) {
            return true;
        }

        // While the app is in the foreground the invite is consumed without a notification.
        if (AppContext.inForeground) {
            return true;
        }
        // Ring time is what is left of the timeout, floored at 5 s: with totalMs 30000 and a send
        // 12 s ago it is 18000; a send 28 s ago leaves 2000, raised to 5000. Without a sendTime
        // the full timeout is used.
        long remainingMs = sendTime > 0L ? totalMs - (System.currentTimeMillis() - sendTime) : totalMs;
        remainingMs = Math.max(5000L, remainingMs);
        showIncomingCall(ctx, data, signal.optString("senderNickname", ""), remainingMs);
        return true;
    }

    /** Marks {@code room} as over and clears the notification when it shows that room. */
    public static void dismissInvite(Context ctx, String room) {
        // The room is recorded even when nothing is showing, so a matching invite handled later is
        // suppressed by handleInvite.
        dismissedRooms.put(room, Boolean.TRUE);

        // currentInvite is read once into a local so the null check and the roomID comparison use
        // the same object even if another thread replaces it.
        JSONObject shown = currentInvite;
        if (shown != null && room.equals(shown.optString("roomID"))) {
            clearIncomingNotification(ctx);
        }
    }

    /** Posts the ringing call-style notification with Accept and Decline actions; it times out
     *  after {@code remainingMs}. */
    public static void showIncomingCall(Context ctx, JSONObject inviteData, String callerName, long remainingMs) {
        // Channel creation runs first because the notification below is posted to the
        // call_incoming_v1 channel.
        NotificationChannelSetup.ensureChannels(ctx);
        // Set before posting so a dismissInvite for this room arriving meanwhile can clear the
        // alert; it is reset below if posting throws SecurityException.
        currentInvite = inviteData;
        // Only a mediaType of exactly "video" selects the video text and style flag; anything
        // else, including a missing field, is treated as voice.
        boolean video = "video".equals(inviteData.optString("mediaType"));
        String who = (callerName == null || callerName.isEmpty())
                ? ctx.getString(R.string.fz_call_unknown_caller)
                : callerName;
        // Content and accept launch MainActivity with request codes 1 and 2, while decline is a
        // broadcast to FizzCallActionReceiver with code 3, so declining does not open the activity
        // and carries only the invite JSON, without caller name or fz_sig.
        PendingIntent contentIntent = buildCallIntent(ctx, "cc.welvalia.app.CALL_INCOMING",
                inviteData, who, 1);
        PendingIntent accept = buildCallIntent(ctx, "cc.welvalia.app.CALL_ACCEPT", inviteData,
                who, 2);
        PendingIntent decline = PendingIntent.getBroadcast(ctx, 3,
                new Intent(ctx, FizzCallActionReceiver.class).setAction("cc.welvalia.app.CALL_DECLINE")
                        .putExtra("fz_call_invite", inviteData.toString()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Person caller = new Person.Builder().setName(who).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "call_incoming_v1");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ctx.getColor(R.color.fz_brand_mark));
        builder.setContentTitle(who);
        builder.setContentText(ctx
                .getString(video ? R.string.fz_call_video_invite : R.string.fz_call_voice_invite));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setTimeoutAfter(remainingMs);
        builder.setContentIntent(contentIntent);
        builder.setFullScreenIntent(contentIntent, true);
        Objects.requireNonNull(decline, "declineIntent is required");
        Objects.requireNonNull(accept, "answerIntent is required");
        if (TextUtils.isEmpty(who)) {
            throw new IllegalArgumentException("person must have a non-empty a name");
        }
        NotificationCompat.CallStyle style = NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept)
                .setIsVideo(video);
        builder.setStyle(style);
        Notification n = builder.build();
        // FLAG_INSISTENT repeats the notification sound until the notification is cancelled or the
        // notification window is opened.
        n.flags |= Notification.FLAG_INSISTENT;
        try {
            // When posting throws SecurityException, currentInvite is dropped so later dismissals
            // do not match an alert that was never shown.
            NotificationManagerCompat.from(ctx).notify(907002, n);
        } catch (SecurityException denied) {
            currentInvite = null;
        }

    }
}
