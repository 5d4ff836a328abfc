/*
 * Declares an empty class with no members, so it has no behaviour.
 */
package com.jalrevex.sun.util;

public class ShareHelper {
}
