package com.zyt.common.log;

public class LogTag {

    private static final int MAX_TAG_LENGTH = 23;

    /** A log tag for name, cut to the length android.util.Log accepts. */
    public static String makeLogTag(String name) {
        // e.g. a 30-character name keeps its first 23 characters.
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
