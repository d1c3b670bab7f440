/*
 * Collects static compatibility helpers for an Android UI with a WebView: key-event dispatch that
 * emulates newer behaviour on releases before API 28, text layout parameters and baseline or
 * line-height adjustments, light system-bar appearance, action-mode callback wrapping and
 * reflective access to the WebView provider. Branches on Build.VERSION.SDK_INT choose between a
 * direct platform call and a manual path for older releases. The menu-method and dialog-field
 * lookups are cached in static fields after their first attempt, so later calls reuse the outcome,
 * including a failed lookup.
 */
package app.bridge;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.os.Build;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.KeyEventDispatcher;

import cc.welvalia.app.R;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/** Static compatibility helpers for key dispatch, text layout, system bars and the WebView
 *  provider. */
public abstract class CompatUiHelper {
    public static volatile String runtimeName;
    /** Whether the {@code onMenuKeyEvent} lookup has already run. */
    public static boolean reflectionAttempted;
    public static Method menuKeyMethod;
    /** Whether the {@code mOnKeyListener} lookup has already run. */
    public static boolean dialogFieldAttempted;
    public static Field dialogKeyListenerField;

    /** Applies light status and navigation bar appearance from the theme's window attributes. */
    public static final void applyLightSystemBars(Resources.Theme theme, View view, TypedValue value) {
        // The same TypedValue receives both attribute lookups, so the status-bar result becomes a
        // flag before the second resolve overwrites value.data.
        int appearance;
        if (theme.resolveAttribute(android.R.attr.windowLightStatusBar, value, true) && value.data != 0) {
            appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        } else {
            appearance = 0;
        }
        int withNavigation = theme.resolveAttribute(android.R.attr.windowLightNavigationBar, value, true)
                && value.data != 0 ? appearance | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : appearance;
        WindowInsetsController controller = view.getWindowInsetsController();
        Objects.requireNonNull(controller);
        controller.setSystemBarsAppearance(withNavigation,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /** Before API 28, routes a key event to the view that captured its key code through the
     *  unhandled-key manager tag. */
    public static boolean preDispatchUnhandledKey(View view, KeyEvent event) {
        // On API 28 and above nothing is done here and false is returned.
        if (Build.VERSION.SDK_INT < 28) {
            UnhandledKeyManager manager = (UnhandledKeyManager) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference target = null;
            // The manager is created lazily and kept in the view's tag, so its captured keys
            // persist across events for this view.
            if (manager == null) {
                manager = new UnhandledKeyManager();
                manager.viewsContainingListeners = null;
                manager.capturedKeys = null;
                manager.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.lastEvent;
            // The weak reference to the last event lets a repeated call for the same KeyEvent fall
            // straight through to false without consuming the captured entry twice, and it does
            // not keep the event alive.
            if (lastEvent == null || lastEvent.get() != event) {
                manager.lastEvent = new WeakReference<>(event);
                if (manager.capturedKeys == null) {
                    manager.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = manager.capturedKeys;
                // A key release removes the captured entry so the next press of
                // that key starts without a target; for other actions the entry is only looked up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int indexOfKey = capturedKeys.indexOfKey(event.getKeyCode());
                    if (indexOfKey >= 0) {
                        target = (WeakReference) capturedKeys.valueAt(indexOfKey);
                        capturedKeys.removeAt(indexOfKey);
                    }
                }
                if (target == null) {
                    target = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (target != null) {
                    View targetView = (View) target.get();
                    if (targetView != null && targetView.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) targetView.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                // Any stored listener ends in a ClassCastException.
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    // A captured target counts as handled even when its view is detached or has no
                    // listener list.
                    return true;
                }
            }
        }
        return false;
    }

    /** Dispatches a key event for an activity, dialog or plain view, trying the action bar's
     *  menu handler and the dialog's key listener first before API 28. */
    public static boolean dispatchKeyEventCompat(KeyEventDispatcher.Component dispatcher, View view, Window.Callback cb,
                                                 KeyEvent event) {
        boolean menuHandled = false;
        // Without a dispatcher nothing is dispatched and false is returned; on API 28 and above
        // the dispatcher handles the event alone.
        if (dispatcher != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                return dispatcher.superDispatchKeyEvent(event);
            }
            if (cb instanceof Activity) {
                Activity activity = (Activity) cb;
                // The activity path follows the platform order: user-interaction callback,
                // action-bar menu key, window, then the event's own dispatch with the activity as
                // receiver.
                activity.onUserInteraction();
                Window window = activity.getWindow();
                // Only the menu key of a window with an action bar is offered to the action bar
                // first.
                if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    ActionBar actionBar = activity.getActionBar();
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // reflectionAttempted is set even when the method is missing, so the
                        // lookup costs at most one exception and menuKeyMethod then stays null.
                        if (!reflectionAttempted) {
                            try {
                                menuKeyMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                            }
                            reflectionAttempted = true;
                        }
                        Method method = menuKeyMethod;
                        if (method != null) {
                            try {
                                // A failed invocation or a null result leaves menuHandled false,
                                // and dispatch continues to the window.
                                Object result = method.invoke(actionBar, event);
                                if (result != null) {
                                    menuHandled = (Boolean) result;
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                            }
                        }
                        if (menuHandled) {
                            return true;
                        }
                    }
                }
                // If neither the window nor dispatchBeforeHierarchy on the decor view takes the event,
                // KeyEvent.dispatch delivers it to the activity's own key callbacks, with the
                // decor's dispatcher state when there is a decor view; every other path counts as
                // handled.
                if (!window.superDispatchKeyEvent(event)) {
                    View decorView = window.getDecorView();
                    if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
                        return event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null,
                                activity);
                    }
                }
                return true;
            }
            if (cb instanceof Dialog) {
                Dialog dialog = (Dialog) cb;
                if (!dialogFieldAttempted) {
                    try {
                        // The dialog's key listener sits in a private field, so it is read by
                        // reflection after setAccessible; the lookup is tried once and a failure
                        // leaves the field null.
                        dialogKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                        dialogKeyListenerField.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                    }
                    dialogFieldAttempted = true;
                }
                Field listenerField = dialogKeyListenerField;
                DialogInterface.OnKeyListener onKeyListener = null;
                if (listenerField != null) {
                    try {
                        onKeyListener = (DialogInterface.OnKeyListener) listenerField.get(dialog);
                    } catch (IllegalAccessException e) {
                    }
                }
                // A listener that consumes the key ends dispatch with true; otherwise the dialog
                // gets the same window, decor and KeyEvent.dispatch sequence as an activity.
                if (onKeyListener == null || !onKeyListener.onKey(dialog, event.getKeyCode(), event)) {
                    Window window = dialog.getWindow();
                    if (!window.superDispatchKeyEvent(event)) {
                        View decorView = window.getDecorView();
                        if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
                            return event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null, dialog);
                        }
                    }
                    return true;
                }
                return true;
            }
            // For any other callback the view gets the first chance through dispatchBeforeHierarchy and the
            // dispatcher the second; false comes back only when both decline, or the view is null
            // and the dispatcher declines.
            if ((view == null || !KeyEventDispatcher.dispatchBeforeHierarchy(view, event)) && !dispatcher.superDispatchKeyEvent(event)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** Creates the WebView provider factory through the Chromium support library glue. */
    public static InvocationHandler loadWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The glue class is loaded from the provider's class loader with initialization deferred
        // until its static no-argument factory method is invoked with a null receiver; a result
        // that is not an InvocationHandler fails the cast.
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory", new Class[0])
                .invoke(null, new Object[0]);
    }

    /** Boxed class for a primitive type, else the class itself. */
    public static final Class toWrapperClass(KClass kClass) {
        // The argument is cast to ClassBasedDeclarationContainer to obtain the Class; int maps to Integer.class and void
        // to Void.class, while a non-primitive such as String comes back unchanged.
        Class type = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (type.isPrimitive()) {
            switch (type.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return type;
    }

    public static SharedPreferences getFirebaseMessagingPrefs(Context context) {
        // The application context is preferred so the preferences are not tied to a short-lived
        // context; when it is null the given context is used.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** Text layout parameters matching the view's paint, direction and break settings. */
    public static TextMetricsParams createTextParams(AppCompatTextView textView) {
        // On API 28 and above the parameters come from getTextMetricsParams; the manual path below only runs
        // on older releases.
        if (Build.VERSION.SDK_INT >= 28) {
            return new TextMetricsParams(textView.getTextMetricsParams());
        }
        // The paint is copied so later changes to the view's paint do not alter the returned
        // parameters.
        TextPaint paint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields always lay out left to right, whatever their text direction setting.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
        } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
            byte directionality = Character.getDirectionality(
                    DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            heuristic = (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) ? TextDirectionHeuristics.RTL
                    : TextDirectionHeuristics.LTR;
        } else {
            // The fixed text directions map to their heuristics; any other value keeps
            // FIRSTSTRONG_LTR unless the layout direction is right to left, which switches it to
            // FIRSTSTRONG_RTL.
            boolean rtlLayout = textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            switch (textView.getTextDirection()) {
                case View.TEXT_DIRECTION_ANY_RTL:
                    heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case View.TEXT_DIRECTION_LTR:
                    heuristic = TextDirectionHeuristics.LTR;
                    break;
                case View.TEXT_DIRECTION_RTL:
                    heuristic = TextDirectionHeuristics.RTL;
                    break;
                case View.TEXT_DIRECTION_LOCALE:
                    heuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (rtlLayout) {
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new TextMetricsParams(paint, heuristic, breakStrategy, hyphenationFrequency);
    }

    /** Class loader of the WebView provider; before API 28 taken from the reflected factory. */
    public static ClassLoader getWebViewClassLoader() {
        // Before API 28 the hidden static WebView.getFactory is invoked by reflection and the
        // loader of the returned factory's class is used; any reflection failure is rethrown as an
        // unchecked RuntimeException.
        if (Build.VERSION.SDK_INT >= 28) {
            return WebView.getWebViewClassLoader();
        }
        Object factory;
        try {
            Method getFactory = WebView.class.getDeclaredMethod("getFactory", (Class[]) null);
            getFactory.setAccessible(true);
            factory = getFactory.invoke(null, (Object[]) null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return factory.getClass().getClassLoader();
    }

    /** Returns {@code "native"} or {@code "wasm"} (trimmed, lower-cased), else null. */
    public static String normalizeRuntimeName(String runtimeName) {
        if (runtimeName == null) {
            return null;
        }
        // Locale.ROOT keeps case folding independent of the device locale: " WASM " becomes
        // "wasm", while "js" or an empty string gives null.
        String lower = runtimeName.trim().toLowerCase(Locale.ROOT);
        return ("native".equals(lower) || "wasm".equals(lower)) ? lower : null;
    }

    public static void setFirstBaselineTop(TextView textView, int firstBaselineTop) {
        // Negative targets are rejected on every API level.
        if (firstBaselineTop < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(firstBaselineTop);
            return;
        }
        // Before API 28 the first baseline is placed with top padding: top is the font's top or
        // ascent, depending on font padding, and is negative, so top -20 with a target of 30 gives
        // padding 10, and a target of 20 or less leaves padding unchanged.
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int top = textView.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        if (firstBaselineTop > Math.abs(top)) {
            textView.setPadding(textView.getPaddingLeft(), firstBaselineTop + top, textView.getPaddingRight(),
                    textView.getPaddingBottom());
        }
    }

    public static void setLastBaselineBottom(TextView view, int bottom) {
        if (bottom < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        // The last baseline is placed with bottom padding on every API level: with a descent of 5
        // and a target of 12 the bottom padding becomes 7; targets no larger than the descent or
        // bottom leave padding as is.
        int fontBottom = view.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        if (bottom > Math.abs(fontBottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom - fontBottom);
        }
    }

    public static void setLineHeightPx(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        // The extra spacing is the target minus the font's natural line height, with multiplier 1:
        // a 20 px font and a 28 px target add 8 px, a smaller target gives negative spacing, and
        // an equal target leaves the current spacing untouched.
        int fontHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            view.setLineSpacing((float) (lineHeight - fontHeight), 1.0f);
        }
    }

    /** Returns the callback wrapped by {@link ActionModeCallbackWrapper} on API 26+, else the callback itself. */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        // Unwrapping applies on API 26 and above, so a wrapper made on 26 or 27 is removed; other
        // callbacks pass through.
        return (!(callback instanceof ActionModeCallbackWrapper) || Build.VERSION.SDK_INT < 26) ? callback : ((ActionModeCallbackWrapper) callback).wrapped;
    }

    /** Wraps a non-null callback in {@link ActionModeCallbackWrapper} on API 26 and 27 only. */
    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback actionModeCallback, TextView anchor) {
        // Only API 26 and 27 get the wrapper; null and already wrapped callbacks come back
        // unchanged, so wrappers never nest.
        return (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT > 27 || (actionModeCallback instanceof ActionModeCallbackWrapper)
                || actionModeCallback == null) ? actionModeCallback : new ActionModeCallbackWrapper(actionModeCallback);
    }
}
