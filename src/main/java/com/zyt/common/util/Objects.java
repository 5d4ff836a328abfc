/*
 * Static null-tolerant helpers for equality and hash codes.
 */
package com.zyt.common.util;

import java.util.Arrays;

/** Null-safe equals and hash codes. */
public class Objects {

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Order matters: hash(a, b) and hash(b, a) usually differ, and null elements count as 0.
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
