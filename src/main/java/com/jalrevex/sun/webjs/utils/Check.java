/*
 * Tests that a string is neither null nor empty; spaces count as content.
 */
package com.jalrevex.sun.webjs.utils;

public class Check {

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
