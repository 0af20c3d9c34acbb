/*
 * Holds the paint, text direction, break strategy and hyphenation frequency used to measure text,
 * as a value object that can be compared, hashed and printed. It is built either from the four
 * values directly or by taking them from a platform PrecomputedText.Params. equals and hashCode
 * read the current settings of the stored TextPaint rather than its identity, so two instances
 * with different paint objects but matching settings compare equal. The paint reference is stored
 * as given, so later changes to that paint change what both methods see.
 */
package app.textcompat;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Text measurement parameters, mirroring {@link android.text.PrecomputedText.Params}.
 */
public final class TextParamsCompat {
    /**
     * On API 29 and above, the four values are also passed through a PrecomputedText.Params.Builder
     * before the fields are set. Below that level, only the fields are assigned.
     */
    public TextParamsCompat(@NonNull final TextPaint paint, @NonNull final TextDirectionHeuristic textDir, final int breakStrategy, final int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(paint).setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDir).build();
        }
        this.paint = paint;
        this.textDirection = textDir;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @NonNull
    public final TextPaint paint;

    @NonNull
    public final TextDirectionHeuristic textDirection;

    public final int breakStrategy;

    public final int hyphenationFrequency;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TextParamsCompat)) {
            return false;
        }

        TextParamsCompat other = (TextParamsCompat) obj;
        // The int fields are compared first. Floats use ==, two null typefaces count as equal, and
        // text direction is compared by reference.
        return breakStrategy == other.breakStrategy
                && hyphenationFrequency == other.hyphenationFrequency
                && (this.paint.getTextSize() == other.paint.getTextSize())
                && (this.paint.getTextScaleX() == other.paint.getTextScaleX())
                && (this.paint.getTextSkewX() == other.paint.getTextSkewX())
                && (this.paint.getLetterSpacing() == other.paint.getLetterSpacing())
                && (TextUtils.equals(this.paint.getFontFeatureSettings(), other.paint.getFontFeatureSettings()))
                && (this.paint.getFlags() == other.paint.getFlags())
                && (this.paint.isElegantTextHeight() == other.paint.isElegantTextHeight())
                && this.paint.getTextLocales().equals(other.paint.getTextLocales())
                && (this.paint.getTypeface() == null ? other.paint.getTypeface() == null :
                this.paint.getTypeface().equals(other.paint.getTypeface()))
                && (textDirection == other.textDirection);
    }

    @Override
    public final int hashCode() {
        // Objects.hash folds the values left to right as 31 times the running hash plus each
        // element's hash, starting from 1, so argument order affects the result.
        return Objects.hash(this.paint.getTextSize(),
                this.paint.getTextScaleX(),
                this.paint.getTextSkewX(),
                this.paint.getLetterSpacing(),
                this.paint.getFlags(),
                this.paint.getTextLocales(),
                this.paint.getTypeface(),
                this.paint.isElegantTextHeight(),
                this.textDirection,
                this.breakStrategy,
                this.hyphenationFrequency);
    }

    @NonNull
    @Override
    public final String toString() {
        // Builds a one-line description such as {textSize=14.0, textScaleX=1.0, ...}. It also
        // reports font variation settings, which equals and hashCode do not use.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("textSize=" + paint.getTextSize());
        sb.append(", textScaleX=" + paint.getTextScaleX());
        sb.append(", textSkewX=" + paint.getTextSkewX());
        sb.append(", letterSpacing=" + paint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + paint.isElegantTextHeight());
        sb.append(", textLocale=" + paint.getTextLocales());
        sb.append(", typeface=" + paint.getTypeface());
        sb.append(", variationSettings=" + paint.getFontVariationSettings());
        sb.append(", textDir=" + textDirection);
        sb.append(", breakStrategy=" + breakStrategy);
        sb.append(", hyphenationFrequency=" + hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Takes each value from params as its getters return it and skips the API 29 step of the other
     * constructor.
     */
    public TextParamsCompat(@NonNull final PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
