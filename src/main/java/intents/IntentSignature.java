/*
 * This install's intent signature: a random secret made once and kept in private preferences.
 * The app puts it as the fz_sig extra on the intents of its own notifications, and accepts an
 * intent to MainActivity only when that extra equals it. Also logs background failures.
 */
package intents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.UUID;

public final class IntentSignature {
    private static volatile String secret;

    private IntentSignature() {
    }

    /** This install's secret, made on first use. */
    public static synchronized String secret(Context ctx) {
        if (secret == null) {
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("fz_intent_sig", Context.MODE_PRIVATE);
            String stored = prefs.getString("secret", null);
            if (stored == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                stored = UUID.nameUUIDFromBytes(bytes).toString();
                prefs.edit().putString("secret", stored).apply();
            }
            secret = stored;
        }
        return secret;
    }

    /** True when the intent's fz_sig extra equals this install's secret. */
    public static boolean isTrustedIntent(Context ctx, Intent intent) {
        String sig = intent == null ? null : intent.getStringExtra("fz_sig");
        return sig != null && sig.equals(secret(ctx));
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
