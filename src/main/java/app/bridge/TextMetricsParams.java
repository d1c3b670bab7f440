/*
 * Holds the text layout settings that a precomputed-text measurement depends on: a TextPaint, a
 * text direction heuristic, a line-break strategy and a hyphenation frequency. One constructor
 * takes the four values directly, and the other copies them out of a platform
 * PrecomputedText.Params. equals and hashCode treat two instances as the same setup when their
 * paint attributes and layout options match, so an instance can serve as a comparison or lookup
 * key. toString prints the same attributes for logging.
 */
package app.bridge;

import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

import java.util.Objects;

public final class TextMetricsParams {
    public final int mBreakStrategy;
    public final int mHyphenationFrequency;
    public final TextDirectionHeuristic mTextDir;
    /**
     * The paint is kept by reference, so equality, hashing and toString read its attributes at
     * call time. Changing the paint after construction changes how this object compares.
     */
    public final TextPaint mTextPaint;

    public TextMetricsParams(TextPaint textPaint, TextDirectionHeuristic textDir, int breakStrategy, int hyphenationFrequency) {
        PrecomputedText.Params.Builder b;
        // The four fields are assigned from the arguments on every API level, whether or not this
        // block runs.
        if (Build.VERSION.SDK_INT >= 29) {
            b = new PrecomputedText.Params.Builder(textPaint);
            b.setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDir);
            b.build();
        }
        this.mTextPaint = textPaint;
        this.mTextDir = textDir;
        this.mBreakStrategy = breakStrategy;
        this.mHyphenationFrequency = hyphenationFrequency;
    }

    public TextMetricsParams(PrecomputedText.Params params) {
        // Takes all four values from the platform object, so the result holds the same settings as
        // one built from matching arguments through the other constructor.
        this.mTextPaint = params.getTextPaint();
        this.mTextDir = params.getTextDirection();
        this.mBreakStrategy = params.getBreakStrategy();
        this.mHyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextMetricsParams)) {
            return false;
        }
        TextMetricsParams other = (TextMetricsParams) o;
        // The cheap integer checks run first, so mismatched layout options return before any paint
        // getter is called.
        if (this.mBreakStrategy != other.mBreakStrategy || this.mHyphenationFrequency != other.mHyphenationFrequency) {
            return false;
        }
        TextPaint paint = this.mTextPaint;
        TextPaint otherPaint = other.mTextPaint;
        // Floats are compared exactly with !=, so text sizes of 14.0 and 14.000001 count as
        // different.
        if (paint.getTextSize() != otherPaint.getTextSize() || paint.getTextScaleX() != otherPaint.getTextScaleX() || paint.getTextSkewX() != otherPaint.getTextSkewX()) {
            return false;
        }
        if (paint.getLetterSpacing() != otherPaint.getLetterSpacing()) {
            return false;
        }
        String fontFeatureSettings = paint.getFontFeatureSettings();
        String otherFontFeatureSettings = otherPaint.getFontFeatureSettings();
        // Null font feature settings match only null. A non-null value must be String.equals to
        // the other, so null never matches a non-null string.
        if (fontFeatureSettings != null) {
            if (!fontFeatureSettings.equals(otherFontFeatureSettings)) {
                return false;
            }
        } else if (otherFontFeatureSettings != null) {
            return false;
        }
        if (paint.getFlags() != otherPaint.getFlags() || paint.isElegantTextHeight() != otherPaint.isElegantTextHeight()) {
            return false;
        }
        if (!paint.getTextLocales().equals(otherPaint.getTextLocales())) {
            return false;
        }
        Typeface textPaintTypeface = paint.getTypeface();
        Typeface otherTextPaintTypeface = otherPaint.getTypeface();
        // The typeface uses the same null-aware check. The direction heuristic is compared by
        // reference, so two distinct heuristic objects never match even if they behave alike.
        return (textPaintTypeface == null ? otherTextPaintTypeface == null : textPaintTypeface.equals(otherTextPaintTypeface)) && this.mTextDir == other.mTextDir;
    }

    @Override
    public int hashCode() {
        // The hash is built from paint attributes read at call time plus the three layout options.
        // If an instance's paint is mutated while it is stored in a hash-based collection, that
        // instance can no longer be found.
        return Objects.hash(Float.valueOf(this.mTextPaint.getTextSize()), Float.valueOf(this.mTextPaint.getTextScaleX()), Float.valueOf(this.mTextPaint.getTextSkewX()), Float.valueOf(this.mTextPaint.getLetterSpacing()), Integer.valueOf(this.mTextPaint.getFlags()), this.mTextPaint.getTextLocales(), this.mTextPaint.getTypeface(), Boolean.valueOf(this.mTextPaint.isElegantTextHeight()), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("textSize=").append(this.mTextPaint.getTextSize());
        sb.append(", textScaleX=").append(this.mTextPaint.getTextScaleX());
        sb.append(", textSkewX=").append(this.mTextPaint.getTextSkewX());
        sb.append(", letterSpacing=").append(this.mTextPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=").append(this.mTextPaint.isElegantTextHeight());
        sb.append(", textLocale=").append(this.mTextPaint.getTextLocales());
        sb.append(", typeface=").append(this.mTextPaint.getTypeface());
        // Font variation settings are printed only on API 26 and newer.
        if (Build.VERSION.SDK_INT >= 26) {
            sb.append(", variationSettings=").append(this.mTextPaint.getFontVariationSettings());
        }
        sb.append(", textDir=").append(this.mTextDir);
        sb.append(", breakStrategy=").append(this.mBreakStrategy);
        sb.append(", hyphenationFrequency=").append(this.mHyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }
}
