/*
 * Small helpers for creating ArrayLists and for testing collections for emptiness, with null
 * treated as empty.
 */
package com.zyt.common.util;

import java.util.ArrayList;
import java.util.Collection;

public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    /**
     * A negative capacity throws IllegalArgumentException.
     */
    public static <E> ArrayList<E> newArrayList(int initialCapacity) {
        return new ArrayList<E>(initialCapacity);
    }

    /** True when c is null or empty. */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
