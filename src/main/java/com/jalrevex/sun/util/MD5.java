/*
 * Computes the MD5 hex digest of a string; any failure surfaces as an unchecked exception.
 */
package com.jalrevex.sun.util;

import java.security.MessageDigest;

public class MD5 {

    /**
     * The lower-case hex MD5 digest of the text's UTF-8 bytes.
     */
    public static String compile(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask turns a negative byte, e.g. -1, into 255, so it prints as two
                // digits: ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
