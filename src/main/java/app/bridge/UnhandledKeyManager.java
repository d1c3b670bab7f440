/*
 * Per-view state for CompatUiHelper.preDispatchUnhandledKey before API 28, kept in the view's
 * tag_unhandled_key_event_manager tag: the views holding listeners, the captured key codes and the
 * last event seen.
 */
package app.bridge;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class UnhandledKeyManager {
    public WeakHashMap<View, Boolean> viewsContainingListeners;
    /** Key code -> the view that captured the key's press. */
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastEvent;
}
