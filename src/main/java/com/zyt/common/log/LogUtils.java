package com.zyt.common.log;

import android.util.Log;

/** printf-style logging to android.util.Log. A message without args is logged as it is. */
public class LogUtils {

    public static int d(String tag, String format, Object... args) {
        return Log.d(tag, format(format, args));
    }

    public static int e(String tag, String format, Object... args) {
        return Log.e(tag, format(format, args));
    }

    public static int wtf(String tag, String format, Object... args) {
        return Log.wtf(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without args the text is not parsed, so a literal '%' is logged as is; with args a
        // malformed pattern throws IllegalFormatException.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
