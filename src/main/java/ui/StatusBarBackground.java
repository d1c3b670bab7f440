/*
 * The decor view's background while setBarColors is in force: the status-bar inset in topColor,
 * the navigation-bar inset in bottomColor.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;

/**
 * Paints two bands and leaves the middle of the bounds unpainted: the status-bar inset at the top
 * in topColor, and the navigation-bar inset at the bottom in bottomColor. The colors are volatile
 * statics shared by every instance, so a change made on another thread is read on the next draw.
 */
public final class StatusBarBackground extends Drawable {
    public static volatile int topColor;
    public static volatile int bottomColor;
    public static volatile boolean active;

    private final View view;
    private final Paint paint = new Paint();

    public StatusBarBackground(View view) {
        this.view = view;
    }

    @Override
    public void draw(Canvas canvas) {
        WindowInsets insets = view.getRootWindowInsets();
        // Before the view is attached there are no root insets, and nothing is drawn.
        if (insets == null) return;
        Rect b = getBounds();
        int top = insets.getInsets(WindowInsets.Type.statusBars()).top;
        // Insets are pixel heights. For example, with bounds 0..2400, a 63 px status bar and a 126
        // px navigation bar, the rects are 0..63 and 2274..2400.
        int bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        paint.setColor(topColor);
        canvas.drawRect(b.left, b.top, b.right, b.top + top, paint);
        paint.setColor(bottomColor);
        canvas.drawRect(b.left, b.bottom - bottom, b.right, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the middle stays unpainted and the colors may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
