/*
 * A small key-value store over a private SharedPreferences file: the IM credentials that the
 * early login reads, and the device id.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecureStore {
    private final SharedPreferences prefs;

    /** The callers pass 3 as the store's kind; there is one kind here: a private file. */
    public SecureStore(Context ctx, int mode) {
        this.prefs = ctx.getApplicationContext().getSharedPreferences("fz_secure_store", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }
}
