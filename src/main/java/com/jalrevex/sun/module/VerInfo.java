/*
 * Version-check result held in static fields, so every instance and its toString show the same
 * shared, last-set values.
 */
package com.jalrevex.sun.module;

public class VerInfo {
    public static String version;
    public static String url;
    public static String info;
    public static String msg;
    public static int code;
    
    @Override
    public String toString() {
        return "VerInfo [version=" + version + ", url=" + url + ", info=" + info + ", msg=" + msg
                + ", code=" + code + "]";
    }

}
