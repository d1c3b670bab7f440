/*
 * The app-wide context (FizzApp sets it) and the foreground state that ActivityTracker keeps:
 * the count of started activities, whether any is started, and a listener told when that flips.
 */
package core;

import android.content.Context;

public final class AppContext {
    /** Told with the new foreground state each time inForeground flips. */
    public interface Listener {
        void onForegroundChanged(boolean inForeground);
    }

    public static volatile Context context;
    public static volatile boolean inForeground;
    public static volatile int activityCount;
    public static volatile Listener listener;

    private AppContext() {
    }
}
