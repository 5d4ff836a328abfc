/*
 * Search language filter whose ordinal is the stored value, so the order of the constants is fixed
 * by existing data.
 */
package com.jalrevex.sun.module;

public enum Language {

    /**
     * 不限制
     */
    NONE,

    /**
     * 中文
     */
    CHINESE,

    /**
     * 英语
     */
    ENGLISH,

    /**
     * 其他
     */
    MISC;

    /**
     * Any value outside 0 to 3, such as -1 or 4, yields NONE.
     */
    public static Language fromValue(int value) {
        for (Language l : Language.values()) {
            if (l.ordinal() == value) return l;
        }
        return NONE;
    }
}
