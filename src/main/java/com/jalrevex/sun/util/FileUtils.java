package com.jalrevex.sun.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalrevex.sun.JalrevexApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The app's own folder on external storage, or its internal files folder when there is none.
     */
    private static File getRootDir() {
        JalrevexApplication app = JalrevexApplication.getInstance();
        File dir = app.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available.
        return dir != null ? dir : app.getFilesDir();
    }

    private static File getDir(String name) {
        File dir = new File(getRootDir(), name);
        // The result is not checked; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Holds crash logs and the daily report files.
     */
    public static File getCrashDir() {
        return getDir("crash");
    }

    /**
     * Holds the cropped question photos; its size is the cache size the settings screen shows.
     */
    public static File getPhotoDirectory(Context context) {
        // context is not used; the folder comes from the application.
        return getDir("photo");
    }

    /**
     * The bytes taken by the files directly in dir; 0 when it is missing.
     */
    public static long getUnCropImgSize(File dir) {
        long size = 0;
        // listFiles gives null when dir is missing or is no folder, which leaves the size at 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files directly in dir count; sub-folders and their content are left out.
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Deletes the photos counted by getUnCropImgSize.
     */
    public static void clearImgcache() {
        File[] files = getDir("photo").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Sub-folders are kept, matching what getUnCropImgSize counts.
                    file.delete();
                }
            }
        }
    }

    /**
     * Where the downloaded splash image is kept; it may not exist yet.
     */
    public static File getSplashImageFile() {
        return new File(getDir("splash"), "splash.jpg");
    }

    /**
     * The file path behind a file:// Uri, or behind a content:// Uri of the media store; null
     * when the Uri names no readable path.
     */
    public static String getFilePathFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // Only the first row's DATA value is used; when it is null, null comes back.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Closed in every case, the early return included.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The path of a folder on external storage when there is one, so that the camera app can
     * write the avatar photo into it.
     */
    public static String getCacheDir() {
        return getDir("cache").getAbsolutePath();
    }

    /**
     * A favourite page is kept in a file named after the MD5 of its url.
     */
    private static File getFavoFile(String url) {
        return new File(getDir("favorite"), MD5.compile(url) + ".html");
    }

    /**
     * The saved page of a favourite, or "" when none is saved or it cannot be read.
     */
    public static String getFavoHtmlByUrl(String url) {
        File file = getFavoFile(url);
        // A missing file, or a folder of that name, reads as no saved page.
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoded as UTF-8, the charset saveFavoHtml writes with.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static void deleteFavoHtmlByUrl(String url) {
        getFavoFile(url).delete();
    }

    /**
     * Saves the page of a favourite composition (subject 99).
     */
    public static void saveFavoArticalHtml(String html, String url) throws IOException {
        // Both kinds share one folder and one naming, so only the caller tells them apart.
        saveFavoHtml(html, url);
    }

    /**
     * Saves the page of a favourite question of any other subject.
     */
    public static void saveFavoMathHtml(String html, String url) throws IOException {
        saveFavoHtml(html, url);
    }

    private static void saveFavoHtml(String html, String url) throws IOException {
        // FileOutputStream truncates an existing file, so saving again replaces the earlier page.
        OutputStream out = new FileOutputStream(getFavoFile(url));
        try {
            out.write(html.getBytes("UTF-8"));
        } finally {
            // Closed even when write throws; the exception still reaches the caller.
            out.close();
        }
    }
}
