/*
 * Checks that TextParamsCompat behaves as a value. One built from paint, direction, break strategy
 * and hyphenation equals one copied from a PrecomputedText.Params with the same settings in
 * equals, hashCode and toString. Changing the text size, the direction or the break strategy makes
 * them unequal. Robolectric supplies the android.text classes.
 */
package app.textcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextParamsCompatTest {
    /**
     * A new paint for each value, so any equality must come from the settings and not from a
     * shared object.
     */
    private static TextPaint pintura(float tamano) {
        TextPaint pintura = new TextPaint();
        pintura.setTextSize(tamano);
        return pintura;
    }

    @Test
    public void desdeCuatroValoresYDesdeParams() {
        TextParamsCompat directo = new TextParamsCompat(pintura(14f), TextDirectionHeuristics.LTR,
                Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_NORMAL);
        PrecomputedText.Params params = new PrecomputedText.Params.Builder(pintura(14f))
                .setTextDirection(TextDirectionHeuristics.LTR)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL).build();
        // Copy constructor that takes its settings from the platform Params.
        TextParamsCompat copiado = new TextParamsCompat(params);

        assertEquals(Layout.BREAK_STRATEGY_HIGH_QUALITY, copiado.breakStrategy);
        assertEquals(directo, copiado);
        assertEquals(directo.hashCode(), copiado.hashCode());
        assertEquals(directo.toString(), copiado.toString());
        // toString prints the text size as a float.
        assertTrue(directo.toString().contains("textSize=14.0"));
    }

    @Test
    public void ajustesDistintosNoSonIguales() {
        TextParamsCompat base = new TextParamsCompat(pintura(14f), TextDirectionHeuristics.LTR, 0, 0);
        // Only the size case also checks hashCode and toString; the direction and break strategy
        // cases check equals alone.
        TextParamsCompat otroTamano = new TextParamsCompat(pintura(20f), TextDirectionHeuristics.LTR, 0, 0);
        TextParamsCompat otraDireccion = new TextParamsCompat(pintura(14f), TextDirectionHeuristics.RTL, 0, 0);
        TextParamsCompat otroCorte = new TextParamsCompat(pintura(14f), TextDirectionHeuristics.LTR, 1, 0);

        assertNotEquals(base, otroTamano);
        assertNotEquals(base.hashCode(), otroTamano.hashCode());
        assertNotEquals(base.toString(), otroTamano.toString());
        assertNotEquals(base, otraDireccion);
        assertNotEquals(base, otroCorte);
    }
}
