/*
 * Checks equality and hashing of TextMetricsParams, built either from a paint, text direction,
 * break strategy and hyphenation frequency or from a platform PrecomputedText.Params. Two
 * instances are expected to compare by what their paints hold when equals is called, not when they
 * were built.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMetricsParamsTest {
    private static TextPaint paint() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(14f);
        return paint;
    }

    private static TextMetricsParams params(TextPaint paint, int breakStrategy, int hyphenation) {
        return new TextMetricsParams(paint, TextDirectionHeuristics.LTR, breakStrategy, hyphenation);
    }

    @Test
    public void equalPaintsCompareEqualWithOneHash_changedTextSizeDoesNot() {
        TextPaint other = paint();
        TextMetricsParams a = params(paint(), 1, 0);
        TextMetricsParams b = params(other, 1, 0);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        other.setTextSize(14.5f); // the paint is read at compare time
        // A half-point size change on one paint is enough to break equality.
        assertNotEquals(a, b);
    }

    @Test
    public void platformParamsMatch_optionsDirectionAndFontFeaturesCount() {
        TextMetricsParams base = params(paint(), 1, 0);
        // Params built through the platform builder with the same strategy, frequency and
        // direction must equal the one built from raw values.
        assertEquals(base, new TextMetricsParams(new PrecomputedText.Params.Builder(paint()).setBreakStrategy(1)
                .setHyphenationFrequency(0).setTextDirection(TextDirectionHeuristics.LTR).build()));
        // Each following case changes one input from base: break strategy, text direction, then
        // font feature settings on the paint.
        assertNotEquals(base, params(paint(), 0, 0));
        assertNotEquals(base, new TextMetricsParams(paint(), TextDirectionHeuristics.FIRSTSTRONG_LTR, 1, 0));
        TextPaint features = paint();
        features.setFontFeatureSettings("smcp");
        assertNotEquals(base, params(features, 1, 0));
    }
}
