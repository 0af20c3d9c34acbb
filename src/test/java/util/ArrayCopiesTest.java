/*
 * Checks ArrayCopies' int and object copies: each copies only the given source range to the given
 * destination offset, and a null array throws a NullPointerException that names it.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayCopiesTest {
    @Test
    public void copiaElRango() {
        int[] enteros = new int[5];
        // Source positions 2 to 4 (end 5 is exclusive) land at destination 1 to 3, so both
        // destination ends stay 0.
        ArrayCopies.copyInts(1, 2, 5, new int[] { 0, 1, 2, 3, 4 }, enteros);
        assertArrayEquals(new int[] { 0, 2, 3, 4, 0 }, enteros);

        Object[] objetos = new Object[3];
        // Source "b" and "c" (1 up to 3) fill destination 0 and 1, leaving the last slot null.
        ArrayCopies.copyObjects(new Object[] { "a", "b", "c" }, objetos, 0, 1, 3);
        assertArrayEquals(new Object[] { "b", "c", null }, objetos);
    }

    @Test
    public void unArregloNuloFallaNombrandolo() {
        NullPointerException origen = assertThrows(NullPointerException.class,
                () -> ArrayCopies.copyInts(0, 0, 0, null, new int[0]));
        // The null source array is named "<this>" in the message.
        assertTrue(origen.getMessage().contains("<this>"));
        NullPointerException destino = assertThrows(NullPointerException.class,
                () -> ArrayCopies.copyObjects(new Object[0], null, 0, 0, 0));
        assertTrue(destino.getMessage().contains("destination"));
    }
}
