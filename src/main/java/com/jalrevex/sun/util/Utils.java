package com.jalrevex.sun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.ui.DetailFragment;

import java.util.Map;
import java.util.TreeMap;

public class Utils {

    /**
     * Signs request parameters: the MD5 of "key=value&" pairs in key order.
     */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts the keys, so the signature does not depend on the map's order. Every
        // pair ends with '&', the last one too, and a null value is written as "null". For
        // example, {b=2, a=1} signs "a=1&b=2&".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return MD5.compile(sb.toString());
    }

    /**
     * Subject ids are the stage (1 primary, 2 junior, 3 senior) in the tens digit and the subject
     * in the ones digit; see SharedConstants.
     */
    private static boolean isSubject(int subjectId, int subject) {
        // Ids outside 10..39 match no subject. For example, 21 is stage 2 physics, and 40 is
        // nothing.
        return subjectId >= 10 && subjectId < 40 && subjectId % 10 == subject;
    }

    public static boolean isMath(int subjectId) {
        return isSubject(subjectId, 0);
    }

    public static boolean isPhysics(int subjectId) {
        return isSubject(subjectId, 1);
    }

    public static boolean isChemistry(int subjectId) {
        return isSubject(subjectId, 2);
    }

    public static boolean isBiology(int subjectId) {
        return isSubject(subjectId, 3);
    }

    public static boolean isChinese(int subjectId) {
        return isSubject(subjectId, 4);
    }

    public static boolean isGeography(int subjectId) {
        return isSubject(subjectId, 5);
    }

    public static boolean isEnglish(int subjectId) {
        return isSubject(subjectId, 6);
    }

    public static boolean isPolitics(int subjectId) {
        return isSubject(subjectId, 7);
    }

    public static boolean isHistory(int subjectId) {
        return isSubject(subjectId, 8);
    }

    public static boolean isComposition(int subjectId) {
        return subjectId == SharedConstants.COMPOSITION_SUBJECT;
    }

    /**
     * Turns a version name such as "2.3.1" into a number that orders versions: each of the first
     * four dot-separated parts takes three decimal digits, and a part counts by its leading
     * digits only ("3-beta" is 3). Missing or unreadable parts count as 0, so null gives 0.
     */
    public static long loadClientVersion(String version) {
        // An empty string gives one empty part, which counts as 0.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int part = 0;
            if (i < parts.length) {
                String p = parts[i].trim();
                // Reading stops at the first non-digit, or once part reaches 1000, so a long digit
                // run cannot overflow.
                for (int j = 0; j < p.length() && Character.isDigit(p.charAt(j)) && part < 1000; j++) {
                    part = part * 10 + (p.charAt(j) - '0');
                }
            }
            // A part over 999 is capped at 999. For example, "2.3.1" gives 2003001000, and "2.10"
            // orders above "2.9".
            value = value * 1000 + Math.min(part, 999);
        }
        return value;
    }

    /**
     * The installed version name, or "" when the package manager cannot tell.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The manifest may set no versionName, in which case it is null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Asks the launcher to put a home screen shortcut named after the app that opens target as
     * the launcher entry would.
     */
    public static void addShortcut(int iconRes, Class<?> target) {
        Context context = JalrevexApplication.getInstance();
        Intent launch = new Intent(context, target);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only launchers that listen for this broadcast add the shortcut, and the sender gets no
        // answer either way.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // A second shortcut is not added when one with the same name exists.
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }

    /**
     * The short subject code of DetailFragment.getSubjectByID ("math", "phy", ... "wri") for an
     * id given as text; an empty or unreadable id counts as 0, which gives "math".
     */
    public static String getSubjectNameByID(String sid) {
        int id = 0;
        try {
            // The text is trimmed first, so " 12 " reads as 12.
            id = Integer.parseInt(sid.trim());
        } catch (Exception e) {
            // null or not a number
        }
        return DetailFragment.getSubjectByID(id);
    }

    /**
     * The height of the status bar above the activity's window: the top of its visible frame,
     * 0 while the window is not laid out or is full screen.
     */
    public static int getSatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Replaces line breaks (and the line and paragraph separators) with spaces, as they would end
     * a JavaScript string literal; HTML shows them as spaces anyway. null gives "".
     */
    public static String filter(String text) {
        if (text == null) {
            return "";
        }
        // Each break becomes one space, so "a\r\nb" gives "a  b" with two spaces.
        return text.replaceAll("[\\r\\n\\u2028\\u2029]", " ");
    }

    /**
     * Escapes backslashes and double quotes, so the text can stand inside a double-quoted
     * JavaScript string literal.
     */
    public static String replaceQuote(String text) {
        // Backslashes are escaped first, or the ones added for quotes would be doubled too. For
        // example, say "hi" gives say \"hi\". null throws here, unlike filter.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
