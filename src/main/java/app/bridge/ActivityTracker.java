/*
 * Counts the app's started activities into AppContext.activityCount and keeps
 * AppContext.inForeground (any started), telling AppContext.listener each time it flips.
 * FizzApp registers it.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import core.AppContext;

/**
 * Each start raises the shared count and each stop lowers it, but never below zero, so a stop
 * without a matching start cannot push it negative. Both then call update, which derives the flag
 * from the count and calls the listener only when the flag really changes; two starts in a row
 * therefore give one callback. The other lifecycle callbacks do nothing.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
        AppContext.activityCount++;
        update();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (AppContext.activityCount > 0) AppContext.activityCount--;
        update();
    }

    private static void update() {
        boolean now = AppContext.activityCount > 0;
        if (now == AppContext.inForeground) return;
        AppContext.inForeground = now;
        AppContext.Listener l = AppContext.listener;
        if (l != null) l.onForegroundChanged(now);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
