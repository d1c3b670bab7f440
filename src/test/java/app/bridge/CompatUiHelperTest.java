/*
 * Exercises CompatUiHelper's version-dependent branches by rewriting Build.VERSION.SDK_INT through
 * reflection partway through a test. Most tests first run on the level the runner started with,
 * then call sdk(26) or sdk(27) to reach the older branch. SDK_INT is a static that would otherwise
 * leak into later tests, so @After restores the level read at construction. The cases cover text
 * line height and baselines, text metrics params, action-mode callback wrapping, key dispatch,
 * unhandled-key capture before 28, and light system bars.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextDirectionHeuristics;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import cc.welvalia.app.R;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Reflection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompatUiHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The level the runner started with, restored after each test.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);

    @After
    public void restoreSdk() {
        sdk(sdk);
    }

    private static void sdk(int level) {
        // SDK_INT is a final static; ReflectionHelpers writes it anyway, which is what lets one
        // test reach both branches.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @Test
    public void lineHeightAndBaselines() {
        TextView view = new TextView(context);
        // Asking for a line height of font height + 8 shows up as 8 px of extra line spacing.
        CompatUiHelper.setLineHeightPx(view, view.getPaint().getFontMetricsInt(null) + 8);
        assertEquals(8f, view.getLineSpacingExtra(), 0f);
        CompatUiHelper.setFirstBaselineTop(view, 60);
        assertEquals(60, view.getFirstBaselineToTopHeight());
        // A negative line height is refused.
        assertThrows(IllegalArgumentException.class, () -> CompatUiHelper.setLineHeightPx(view, -1));
        sdk(26); // top padding places the baseline
        TextView old = new TextView(context);
        Paint.FontMetricsInt metrics = old.getPaint().getFontMetricsInt();
        // metrics.top is negative, so a first baseline of |top| needs no top padding (wanted −
        // |top| = 0), and 90 needs 90 + top.
        CompatUiHelper.setFirstBaselineTop(old, Math.abs(metrics.top));
        assertEquals(0, old.getPaddingTop());
        CompatUiHelper.setFirstBaselineTop(old, 90);
        assertEquals(90 + metrics.top, old.getPaddingTop());
        CompatUiHelper.setLastBaselineBottom(old, 70);
        // Bottom padding is the wanted distance less the descent below the baseline, that is 70 −
        // bottom.
        assertEquals(70 - metrics.bottom, old.getPaddingBottom());
    }

    @Test
    public void wrapperClassAndRuntimeName() {
        // A Kotlin class for the primitive int maps to its boxed class Integer.
        assertEquals(Integer.class, CompatUiHelper.toWrapperClass(Reflection.getOrCreateKotlinClass(int.class)));
        // Names are trimmed and lower-cased; an unrecognised name such as "js" gives null.
        assertEquals("wasm", CompatUiHelper.normalizeRuntimeName(" WASM "));
        assertNull(CompatUiHelper.normalizeRuntimeName("js"));
    }

    @Test
    public void textParams_platformFrom28_heuristicsBefore() {
        // RTL support must be on in the application info for the RTL layout direction set below to
        // take effect.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        AppCompatTextView view = new AppCompatTextView(context);
        // On the starting level the result wraps the view's own platform params and is compared by
        // equals.
        assertEquals(new TextMetricsParams(view.getTextMetricsParams()), CompatUiHelper.createTextParams(view));
        sdk(26);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Before 28 the heuristic is derived by hand. An explicit RTL direction gives RTL, an
        // inherited direction under an RTL layout gives FIRSTSTRONG_RTL, and a password
        // transformation forces LTR.
        assertSame(TextDirectionHeuristics.RTL, CompatUiHelper.createTextParams(view).mTextDir);
        view.setTextDirection(View.TEXT_DIRECTION_INHERIT);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        assertSame(TextDirectionHeuristics.FIRSTSTRONG_RTL, CompatUiHelper.createTextParams(view).mTextDir);
        view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        assertSame(TextDirectionHeuristics.LTR, CompatUiHelper.createTextParams(view).mTextDir);
    }

    @Test
    public void actionModeWrapperOnlyOn26And27() {
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        };
        TextView view = new TextView(context);
        // On the starting level the callback comes back unchanged.
        assertSame(callback, CompatUiHelper.wrapActionModeCallback(callback, view));
        sdk(27);
        ActionMode.Callback wrapped = CompatUiHelper.wrapActionModeCallback(callback, view);
        // On 27 the callback is wrapped. Wrapping a wrapper again returns the same wrapper, and
        // unwrapping returns the original.
        assertTrue(wrapped instanceof ActionModeCallbackWrapper);
        assertSame(wrapped, CompatUiHelper.wrapActionModeCallback(wrapped, view));
        assertSame(callback, CompatUiHelper.unwrapActionModeCallback(wrapped));
    }

    static final class KeyActivity extends Activity {
        boolean interacted;
        int keyDown;

        @Override public void onUserInteraction() { interacted = true; }

        /**
         * The assignment records the key code, and the comparison makes any positive code count as
         * handled.
         */
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return (keyDown = keyCode) > 0; }
    }

    @Test
    public void keyDispatch_dispatcherFrom28_viewActivityDialogBefore() {
        int[] calls = new int[2];
        // With no dispatcher, no view and no window target, nothing handles the key.
        assertFalse(CompatUiHelper.dispatchKeyEventCompat(null, null, null, down));
        // On the starting level the dispatcher alone decides; calls[0] counts its calls.
        assertTrue(CompatUiHelper.dispatchKeyEventCompat(e -> ++calls[0] > 0, null, null, down));
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        sdk(26);
        // Before 28 the dispatcher is still asked first, so calls[0] reaches 2. When it returns
        // false and only a bare View is given, the key stays unhandled.
        assertFalse(CompatUiHelper.dispatchKeyEventCompat(e -> ++calls[0] < 0, new View(context), null, down));
        assertEquals(2, calls[0]);
        // With an Activity as the third argument the key goes through it: onUserInteraction fires
        // and onKeyDown sees KEYCODE_A.
        assertTrue(CompatUiHelper.dispatchKeyEventCompat(e -> false, null, activity, down));
        assertTrue(activity.interacted);
        assertEquals(KeyEvent.KEYCODE_A, activity.keyDown);
        Dialog dialog = new Dialog(activity);
        dialog.setOnKeyListener((d, code, e) -> (calls[1] = code) > 0);
        // A Dialog's OnKeyListener receives the key code, and its true result is returned.
        assertTrue(CompatUiHelper.dispatchKeyEventCompat(e -> false, null, dialog, down));
        assertEquals(KeyEvent.KEYCODE_A, calls[1]);
    }

    @Test
    public void unhandledKeyBefore28_capturedKeyIsHandledUntilReleased() {
        View view = new View(context);
        // On the starting level nothing is done, and no manager tag is attached to the view.
        assertFalse(CompatUiHelper.preDispatchUnhandledKey(view, down));
        assertNull(view.getTag(R.id.tag_unhandled_key_event_manager));
        sdk(26);
        assertFalse(CompatUiHelper.preDispatchUnhandledKey(view, down));
        // Before 28 the first call attaches an UnhandledKeyManager under this tag.
        UnhandledKeyManager manager = (UnhandledKeyManager) view.getTag(R.id.tag_unhandled_key_event_manager);
        manager.capturedKeys.put(KeyEvent.KEYCODE_A, new WeakReference<>(new View(context)));
        // The same KeyEvent object already seen is not handled again, even though its key is now
        // captured.
        assertFalse(CompatUiHelper.preDispatchUnhandledKey(view, down)); // same event again
        // A new down event for the captured key is handled, and so is its up. After the up the
        // capture is released, so the next down is not handled.
        assertTrue(CompatUiHelper.preDispatchUnhandledKey(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(CompatUiHelper.preDispatchUnhandledKey(view, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(CompatUiHelper.preDispatchUnhandledKey(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void lightSystemBarsFollowTheTheme() {
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        // Starts with bit 0x10 set and 0x08 clear within mask 0x18; after the theme is applied,
        // only 0x08 is expected within that mask.
        decor.getWindowInsetsController().setSystemBarsAppearance(0x10, 0x18);
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Material_Light_LightStatusBar, true);
        CompatUiHelper.applyLightSystemBars(theme, decor, new TypedValue());
        assertEquals(8, decor.getWindowInsetsController().getSystemBarsAppearance() & 0x18);
        // A plain View outside any window makes the call throw NullPointerException instead of
        // skipping it.
        assertThrows(NullPointerException.class, () -> CompatUiHelper.applyLightSystemBars(theme, new View(context), new TypedValue()));
    }
}
