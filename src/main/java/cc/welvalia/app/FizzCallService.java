/*
 * Keeps an ongoing call running as a foreground service. Each start command builds a notification
 * on the "call_ongoing" channel whose tap reopens MainActivity, then picks the foreground-service
 * types from the SDK level and the "video" extra, and enters the foreground by a path that also
 * depends on the SDK level.
 */
package cc.welvalia.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.bridge.NotificationChannelSetup;

/**
 * Foreground service that keeps an ongoing call alive.
 *
 *   - onStartCommand posts the ongoing-call notification and starts the service in the
 *     foreground with the microphone type, plus the camera type for video calls when the
 *     camera permission is granted.
 *   - Sticky restarts are disabled (START_NOT_STICKY).
 *   - startForeground sits inside try/catch; a rejected start stops the service.
 */
public class FizzCallService extends Service {

    /**
     * Used as the type below SDK 30, where no service types are set.
     */
    public static final int NO_SERVICE_TYPE = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a voice call, so only the microphone type is requested.
        boolean video = intent != null && intent.getBooleanExtra("video", false);

        // Runs before the notification is built so the "call_ongoing" channel it names exists.
        NotificationChannelSetup.ensureChannels(this);

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 4 with FLAG_UPDATE_CURRENT means repeated starts reuse one PendingIntent
        // and update its intent rather than adding new ones.
        PendingIntent pi = PendingIntent.getActivity(
                this, 4, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "call_ongoing");
        b.setSmallIcon(R.drawable.ic_notification);
        b.setColor(getColor(R.color.fz_brand_mark));
        b.setContentTitle(getString(R.string.fz_call_ongoing));
        b.setCategory(Notification.CATEGORY_CALL);
        b.setOngoing(true);
        b.setUsesChronometer(true);
        b.setContentIntent(pi);
        Notification n = b.build();

        int type = NO_SERVICE_TYPE;
        // On SDK 33, a video call with the camera granted gets MICROPHONE|CAMERA; without the
        // grant it gets MICROPHONE only.
        if (Build.VERSION.SDK_INT >= 30) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (video && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, 907001, n, type);
            } else {
                // The type is only passed on SDK 29 and up; older devices start with the fixed id
                // 907001.
                startForeground(907001, n);
            }
        } catch (Exception e) {
            // The foreground start was rejected: stop instead of crashing the app.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

}
