package com.zyt.common.util;

public class Strings {

    /** True when s is null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** ifEmpty when s is null or "", ifNotEmpty otherwise. */
    public static int isEmpty(String s, int ifEmpty, int ifNotEmpty) {
        // e.g. isEmpty(null, 0, 1) is 0 and isEmpty("a", 0, 1) is 1.
        return isEmpty(s) ? ifEmpty : ifNotEmpty;
    }

    /** True only when s is null; "" counts as set. */
    public static boolean isNull(String s) {
        return s == null;
    }

    /** s, or dflt when s is null. */
    public static String isNull(String s, String dflt) {
        return s == null ? dflt : s;
    }

    /** Null-safe equality. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when s is not null and starts with prefix. */
    public static boolean hasPrefix(String s, String prefix) {
        // "" as prefix matches any non-null s; a null prefix with a non-null s throws
        // NullPointerException.
        return s != null && s.startsWith(prefix);
    }
}
