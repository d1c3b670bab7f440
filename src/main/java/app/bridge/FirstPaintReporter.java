/*
 * BootTrace's painted listener: when the page reports its first paint ("web:boot-painted"), tells
 * the system that the activity's first full frame is drawn.
 */
package app.bridge;

import android.app.Activity;

public final class FirstPaintReporter implements Runnable {
    private final Activity activity;

    public FirstPaintReporter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity::reportFullyDrawn);
    }
}
