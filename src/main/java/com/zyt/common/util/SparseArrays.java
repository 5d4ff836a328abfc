/*
 * Factory helpers for sparse arrays, plus a null-tolerant emptiness check for SparseIntArray.
 */
package com.zyt.common.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class SparseArrays {

    public static <E> SparseArray<E> newSparseArray() {
        return new SparseArray<E>();
    }

    public static SparseIntArray newSparseIntArray() {
        return new SparseIntArray();
    }

    /** True when a is null or empty. */
    public static boolean isEmpty(SparseIntArray a) {
        // size() is the number of stored keys, so an array emptied by clear() also counts as
        // empty.
        return a == null || a.size() == 0;
    }
}
