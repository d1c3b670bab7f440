/*
 * Thin wrappers that make one platform call each: they set fixed options on a NotificationChannel
 * or ask the keyguard to dismiss for MainActivity.
 */
package app.bridge;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;

import cc.welvalia.app.MainActivity;

/** Small wrappers for keyguard and notification channel calls. */
public abstract class ChannelSettings {

    public static void dismissKeyguard(KeyguardManager keyguardManager, MainActivity activity) {
        // With a null callback the caller is never told whether the keyguard was actually
        // dismissed.
        keyguardManager.requestDismissKeyguard(activity, null);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** Shows the channel's notifications in full on the lock screen. */
    public static void setLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void disableBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(false);
    }
}
