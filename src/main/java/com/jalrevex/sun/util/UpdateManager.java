/*
 * checkUpdateInfo starts the flow: the dialog's positive button calls downloadApk, which shows a
 * blocking progress dialog and runs download on a worker thread. It then goes back to the UI
 * thread through the activity to dismiss the dialog, and either launches the installer or shows a
 * failure toast. Network and file work stay off the UI thread, while dialogs, toasts and
 * startActivity stay on it. Each download overwrites the same update.apk.
 */
package com.jalrevex.sun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.module.VerInfo;
import com.jalrevex.sun.widget.CloudDialog;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers the new version that VerInfo holds (the caller fills its static fields first). When the
 * user accepts, the package is downloaded in the background and handed to the system installer.
 */
public class UpdateManager {

    /**
     * The MIME type that makes ACTION_VIEW resolve to the package installer.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * mContext supplies strings and storage folders and starts the installer; mActivity hosts the
     * dialogs and runOnUiThread.
     */
    private final Context mContext;
    private final Activity mActivity;

    public UpdateManager(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Shows the version and its notes, with a button to update now and one to skip.
     */
    public void checkUpdateInfo() {
        MessageBox box = new MessageBox(mActivity, MessageBox.ButtonStyle.OK_CANCEL,
                mContext.getString(R.string.update_found, VerInfo.version), VerInfo.info,
                new MessageBox.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        downloadApk();
                    }

                    // Skip does nothing beyond closing the box.
                    @Override
                    public void negativeClicked() {
                    }
                });
        box.setPositive(R.string.update_now);
        box.setNegative(R.string.update_later);
        box.show();
    }

    private void downloadApk() {
        final String url = VerInfo.url;
        // A null or empty url fails at once, before any dialog or thread is made.
        if (TextUtils.isEmpty(url)) {
            JYToast.makeText(mContext, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final CloudDialog progress = new CloudDialog(mActivity, CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, mContext.getString(R.string.update_downloading), null);
        // Not cancelable, so the user cannot leave it while the thread runs; only the UI callback
        // below dismisses it.
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = download(url);
                // Dialog, toast and startActivity calls must happen on the UI thread, so the
                // result is posted back there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Guarded so that a dialog no longer showing is not dismissed again.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        if (apk != null) {
                            install(apk);
                        } else {
                            JYToast.makeText(mContext, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "UpdateDownload").start();
    }

    /**
     * Saves the package in the app's external files folder (the installer can read it there),
     * or in its cache folder when there is no external storage. Returns null on any failure.
     */
    private File download(String url) {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        // The fixed name means a new download replaces the previous package.
        File apk = new File(dir, "update.apk");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s per read; a stall past either throws IOException, which
            // yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write throws.
                out.close();
                in.close();
            }
            return apk;
        } catch (IOException e) {
            // A partly written file is removed, so no broken package is left behind.
            apk.delete();
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri points the installer at the package in the folder that download chose.
        intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
        // Needed when mContext is not an activity, because starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
