/*
 * A static helper for keyed text signatures.
 */
package com.zyt.common;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /** Keyed signature of text: HMAC-SHA1 with key, Base64 without line breaks. */
    public static String encrypt(String text, String key) {
        // Key and text are both encoded as UTF-8, so the same inputs give the same signature
        // whatever the device's default charset.
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(utf8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped, so callers need not catch it.
            throw new IllegalStateException(e);
        }
    }
}
