package com.jalrevex.sun.webjs.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class RealPathUtil {

    /**
     * Turns a picked image's content Uri into a file Uri of the image's path on the device. Returns
     * uri itself when it is already a file Uri or when the provider gives no path.
     */
    public static Uri getUriFromRealPath(Context context, Uri uri) {
        // A file Uri already holds a path, and null is passed back as it is.
        if (uri == null || "file".equals(uri.getScheme())) {
            return uri;
        }
        // This asks the provider for the DATA column. A null cursor, no row or a null path all
        // fall back to uri.
        Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String path = c.getString(0);
                    if (path != null) {
                        return Uri.fromFile(new File(path));
                    }
                }
            } finally {
                // The cursor is closed on every path, the early return included.
                c.close();
            }
        }
        return uri;
    }
}
