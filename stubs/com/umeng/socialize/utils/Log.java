// Stand-in for Umeng social's log switch (com.umeng.socialize.utils.Log.LOG), set by the app at start.
package com.umeng.socialize.utils;

public class Log {

    /** Whether the share stand-in writes its log lines. */
    public static boolean LOG = false;
}
