package com.zyt.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Application base: the app's preferences file and the device, version and channel facts that
 * requests and reports carry.
 */
public abstract class BaseApplication extends Application {

    private static final String KEY_DEVICE_ID = "device_id";

    private String mDeviceId;

    /** Name of the app's SharedPreferences file; the activities and fragments share it. */
    protected abstract String getPreferencesName();

    public SharedPreferences getPreferences() {
        // Each call returns the same file for the same name, so every screen sees one set of
        // values.
        return getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * A stable id for this device: ANDROID_ID, or a random id made once and kept. The random id
     * sits in a file of its own, because the app clears its main preferences on logout.
     */
    public synchronized String getDeviceId_2() {
        // Worked out once per process; synchronized so two first callers cannot make two different
        // random ids.
        if (mDeviceId == null) {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID can be null or empty on some devices; only then is the kept random id
            // used.
            if (TextUtils.isEmpty(id)) {
                SharedPreferences sp = getSharedPreferences(getPreferencesName() + ".device",
                        Context.MODE_PRIVATE);
                id = sp.getString(KEY_DEVICE_ID, null);
                if (TextUtils.isEmpty(id)) {
                    // A UUID without dashes: 32 hex characters.
                    id = UUID.randomUUID().toString().replace("-", "");
                    // apply() writes in the background, but the value is cached in mDeviceId and
                    // readable from sp at once.
                    sp.edit().putString(KEY_DEVICE_ID, id).apply();
                }
            }
            mDeviceId = id;
        }
        return mDeviceId;
    }

    /** The device serial the backend knows this device by: the same id sent as "sn" for tokens. */
    public String getDeviceSn() {
        return getDeviceId_2();
    }

    /** The upload key: the "jytoken" the backend issued for {@link #getDeviceSn()}. */
    public String getUploadKey() {
        return getPreferences().getString("jytoken", "");
    }

    /** The distribution channel, from the manifest meta-data UMENG_CHANNEL ("" when absent). */
    public String getChannelName() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    // Meta-data that looks like a number comes back as an Integer, so toString()
                    // rather than a String cast.
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /** Query-string fragment "k=v&k=v" describing this client, with no leading '?' or '&'. */
    public String getDeviceInfo() {
        // Each value is Uri-encoded so an '&' or '=' inside it cannot split the query, e.g.
        // "deviceId=ab12&version=1.0&channel=&platform=android" with no channel.
        return "deviceId=" + Uri.encode(getDeviceId_2())
                + "&version=" + Uri.encode(getVersionName())
                + "&channel=" + Uri.encode(getChannelName())
                + "&platform=android";
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        // "" rather than null when the package info or its version name is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network (for example in airplane mode) counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE count as tablets; SMALL, NORMAL and UNDEFINED (0) do not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
