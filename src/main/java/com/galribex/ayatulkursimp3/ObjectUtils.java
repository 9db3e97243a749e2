package com.galribex.ayatulkursimp3;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null never equals a value.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
