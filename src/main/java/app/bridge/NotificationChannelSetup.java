/*
 * The app's notification channels and its message notifications. ensureChannels creates the
 * incoming-call, ongoing-call and message channels. The records map each conversation to the
 * client message ids its notification counts; notifyMessage, retractMessage and
 * refreshConversations post, update or cancel one "N new messages" notification per conversation
 * (tag = conversation id), unless the push prefs that FizzPushPlugin.setPrefs writes say logged
 * out, global do-not-disturb or a muted conversation. connectedAt is when the IM connection last
 * came up.
 */
package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cc.welvalia.app.MainActivity;
import cc.welvalia.app.R;

import intents.IntentSignature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

public final class NotificationChannelSetup {
    public static final String MESSAGE_CHANNEL = "messages";
    /** Id of every message notification; the conversation id is its tag. */
    public static final int MESSAGE_ID = 907100;

    /** Wall-clock time the IM connection last succeeded (0 = never). */
    public static volatile long connectedAt;

    /** Conversation id (null: unknown) -> client message ids its notification counts. */
    private static final Map<String, LinkedHashSet<String>> records = new HashMap<>();
    private static int pushSeq;

    private NotificationChannelSetup() {
    }

    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel incoming = new NotificationChannel("call_incoming_v1",
                ctx.getString(R.string.fz_channel_call_incoming), NotificationManager.IMPORTANCE_HIGH);
        incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ChannelSettings.enableVibration(incoming);
        ChannelSettings.setLockscreenVisibility(incoming);
        ChannelSettings.enableBadge(incoming);
        ChannelSettings.disableBypassDnd(incoming);
        NotificationChannel ongoing = new NotificationChannel("call_ongoing",
                ctx.getString(R.string.fz_channel_call_ongoing), NotificationManager.IMPORTANCE_LOW);
        NotificationChannel messages = new NotificationChannel(MESSAGE_CHANNEL,
                ctx.getString(R.string.fz_channel_messages), NotificationManager.IMPORTANCE_HIGH);
        ctx.getSystemService(NotificationManager.class)
                .createNotificationChannels(Arrays.asList(incoming, ongoing, messages));
    }

    /** Adds the ids to the conversation's notification, posting or updating it. */
    public static synchronized void notifyMessage(Context ctx, String cid, String[] ids) {
        if (!allowed(ctx, cid)) return;
        prune(ctx);
        LinkedHashSet<String> set = records.computeIfAbsent(cid, k -> new LinkedHashSet<>());
        for (String id : ids) {
            if (id != null) set.add(id);
        }
        if (!set.isEmpty()) post(ctx, cid, set.size());
    }

    /** A push arrived whose messages could not be fetched: counts one more in the conversation's
     *  notice (cid null: any conversation). */
    public static synchronized void refreshConversations(Context ctx, String cid) {
        notifyMessage(ctx, cid, new String[] { "push:" + (++pushSeq) });
    }

    /** Removes the id from whichever notification counts it, updating or cancelling that one. */
    public static synchronized void retractMessage(Context ctx, String clientMsgID) {
        prune(ctx);
        for (Map.Entry<String, LinkedHashSet<String>> e : records.entrySet()) {
            if (!e.getValue().remove(clientMsgID)) continue;
            if (e.getValue().isEmpty()) {
                records.remove(e.getKey());
                NotificationManagerCompat.from(ctx).cancel(e.getKey(), MESSAGE_ID);
            } else {
                post(ctx, e.getKey(), e.getValue().size());
            }
            return;
        }
    }

    public static synchronized void clearMessageNotifications(Context ctx) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == MESSAGE_ID) nm.cancel(n.getTag(), MESSAGE_ID);
        }
        records.clear();
    }

    /** Forgets every record (logout); the caller cancels the notifications. */
    public static synchronized void reset(Context ctx) {
        records.clear();
    }

    /** Drops the records of notifications the user has already tapped or dismissed. */
    private static void prune(Context ctx) {
        LinkedHashSet<String> showing = new LinkedHashSet<>();
        for (StatusBarNotification n : NotificationManagerCompat.from(ctx).getActiveNotifications()) {
            if (n.getId() == MESSAGE_ID) showing.add(n.getTag());
        }
        records.keySet().retainAll(showing);
    }

    private static boolean allowed(Context ctx, String cid) {
        SharedPreferences p = ctx.getSharedPreferences("fz_push_prefs", Context.MODE_PRIVATE);
        if (!p.getBoolean("loggedIn", false) || p.getBoolean("globalDnd", false)) return false;
        if (cid == null) return true;
        try {
            JSONArray muted = new JSONArray(p.getString("muted", "[]"));
            for (int i = 0; i < muted.length(); i++) {
                if (cid.equals(muted.optString(i))) return false;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private static void post(Context ctx, String cid, int count) {
        Intent open = new Intent(ctx, MainActivity.class).setAction("cc.welvalia.app.OPEN_CONVERSATION")
                .putExtra("fz_sig", IntentSignature.secret(ctx))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (cid != null) open.putExtra("fz_conversation_id", cid);
        // One request code per conversation, so updating one tap intent leaves the others' extras.
        PendingIntent tap = PendingIntent.getActivity(ctx, Objects.hashCode(cid), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, MESSAGE_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ctx.getColor(R.color.fz_brand_mark))
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getResources().getQuantityString(R.plurals.fz_new_messages, count, count))
                .setNumber(count)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(tap);
        try {
            NotificationManagerCompat.from(ctx).notify(cid, MESSAGE_ID, b.build());
        } catch (SecurityException denied) {
            // No notification permission: nothing is shown.
        }
    }
}
