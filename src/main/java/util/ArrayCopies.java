/*
 * Thin wrappers over System.arraycopy that pass both arrays to NullChecks.checkParameter and then
 * copy the half-open source range from sourceStart up to sourceEnd into destination, starting at
 * destinationOffset.
 */
package util;

import checks.NullChecks;
import collections.ArraysBase;

public abstract class ArrayCopies extends ArraysBase {
    /**
     * Copies sourceEnd - sourceStart elements; for example start 2 and end 5 copy three ints into
     * destination[offset] to destination[offset + 2], and out-of-range indexes fail inside
     * System.arraycopy.
     */
    public static void copyInts(int destinationOffset, int sourceStart, int sourceEnd, int[] source, int[] destination) {
        NullChecks.checkParameter(source, "<this>");
        NullChecks.checkParameter(destination, "destination");
        System.arraycopy(source, sourceStart, destination, destinationOffset, sourceEnd - sourceStart);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destinationOffset, int sourceStart, int sourceEnd) {
        NullChecks.checkParameter(source, "<this>");
        NullChecks.checkParameter(destination, "destination");
        System.arraycopy(source, sourceStart, destination, destinationOffset, sourceEnd - sourceStart);
    }
}
