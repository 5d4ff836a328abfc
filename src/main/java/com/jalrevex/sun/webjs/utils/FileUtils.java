package com.jalrevex.sun.webjs.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * Where the camera writes a photo taken for a page's file chooser (one file, reused).
     */
    public static File getCaptureFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Each capture overwrites the same file. The jalrevex folder is not created here.
        return new File(dir, "jalrevex/web_capture.jpg");
    }
}
