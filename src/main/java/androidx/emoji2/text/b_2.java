/*
 * The app's own helper for PrecomputedText.Params on API 29 and above (TextParamsCompat).
 */
package androidx.emoji2.text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class b_2 {
    private b_2() {
    }

    public static PrecomputedText.Params.Builder h(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params o(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
