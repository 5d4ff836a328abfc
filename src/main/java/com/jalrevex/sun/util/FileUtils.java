package com.jalrevex.sun.util;

import com.jalrevex.sun.JalrevexApplication;

import java.io.File;

public class FileUtils {

    /**
     * The app's own folder on external storage, or its internal files folder when there is none.
     */
    private static File getRootDir() {
        JalrevexApplication app = JalrevexApplication.getInstance();
        File dir = app.getExternalFilesDir(null);
        return dir != null ? dir : app.getFilesDir();
    }

    private static File getDir(String name) {
        File dir = new File(getRootDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Holds crash logs and the daily report files.
     */
    public static File getCrashDir() {
        return getDir("crash");
    }
}
