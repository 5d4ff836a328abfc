/*
 * Background task that downloads the splash image and saves it with its version. It does a GET on
 * the URL, reads the body into memory, decodes it as a bitmap, writes it as a JPEG to the splash
 * file, and then stores the version number in the app's shared preferences. The task's result is
 * always null, so callers learn nothing from it.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.util.FileUtils;
import com.zyt.common.content.TrackAsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class LoadImageTask extends TrackAsyncTask<String, Integer, byte[]> {

    @Override
    protected byte[] doInBackground(String... params) {
        // The check only requires one argument, yet params[1] is read as the splash version, so
        // callers must pass both the URL and the version.
        if (params.length >= 1) {
            String url = params[0];
            String version = params[1];
            InputStream is = null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            BufferedOutputStream bos = null;
            try {
                URL imageUrl = new URL(url);
                // Five-second connect timeout; any status other than 200 skips the save and ends
                // with a null result.
                HttpURLConnection conn = (HttpURLConnection)
                        imageUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads the body in 1KB chunks until read returns -1 at end of stream.
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    byte[] bytes = os.toByteArray();

                    Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length);
                    // A body that is no image leaves the splash file and version as they are.
                    if (bm == null) {
                        return null;
                    }

                    File file = FileUtils.getSplashImageFile();
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    // The image is saved as JPEG at quality 80 whatever format was downloaded.
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();

                    SharedPreferences sp = JalrevexApplication.getInstance().getSharedPreferences("com.jalrevex.sun", Context.MODE_PRIVATE);
                    // The version is stored only after the file is written. A version that is not
                    // a whole number throws here and is caught, so the new image stays on disk
                    // while the old version number remains.
                    sp.edit().putInt("splash_version", Integer.parseInt(version)).apply();

                }

            } catch (Exception e) {
            } finally {
                // Closes each stream that was opened; close errors are ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                    os.close();
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {

                }
            }
        }
        return null;
    }
}
