/*
 * Shows a launch screen for a fixed time, then opens MainActivity and finishes. onCreate picks the
 * picture: a cached downloaded image on phones, or else a packaged icon plus an optional channel
 * icon. When the drawable splash_channel_img exists, it also inflates a third screen. Two
 * Runnables posted on mSplashView hand off from the app screen to the third screen and then home,
 * and taps on either screen skip ahead through the same Runnables. Separately, asyncCheckSplash
 * asks the server for a newer splash image for the next launch, keyed by channel and a
 * screen-width bucket.
 */
package com.jalrevex.sun.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.util.Utils;
import com.zyt.common.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    /**
     * How long the app screen stays before moving on, in milliseconds; with a third screen the
     * total before MainActivity opens is 1500 + 500 = 2000 ms.
     */
    public static final int SPLASH_APP_DISPLAY_TIME_MILLIS = 1500;
    public static final int SPLASH_THIRD_DISPLAY_TIME_MILLIS = 500;
    /**
     * Compared with the application's channel name in startHomeActivity.
     */
    public static final String TARGET_CHANNEL = "uc";

    /**
     * Set in onCreate when the third-screen drawable exists; it decides both the first Runnable
     * scheduled and what a tap on the app screen does.
     */
    private boolean mHasThirdSplash;
    /**
     * ViewAnimator holding the app screen and, when inflated, the third screen; showNext moves
     * from the first to the second, and it is also where every delayed Runnable here is posted and
     * removed.
     */
    private ViewAnimator mSplashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mSplashView = findView(R.id.splash);

        boolean isTablet = JalrevexApplication.getInstance().isTablet();
        // Tablets never use the downloaded image and always take the packaged-icon branch below.
        Bitmap image = isTablet ? null : loadSplashImage();
        if (image == null) {
            ViewStub vsSplashIcon = findView(R.id.vs_splash_icon);
            vsSplashIcon.inflate();
            // getIdentifier returns 0 when no drawable of that name is packaged, so the channel
            // icon stub is only inflated in builds that ship one.
            int channelResId = getResources().getIdentifier("splash_channel_icon",
                    "drawable", getPackageName());
            if (channelResId > 0) {
                ViewStub vsSplashChannel = findView(R.id.vs_splash_channel);
                vsSplashChannel.inflate();
                ImageView splashChannel = findView(R.id.splash_channel);
                splashChannel.setImageResource(channelResId);
            }
        } else {
            ViewStub vsSplashImg = findView(R.id.vs_splash_img);
            vsSplashImg.inflate();
            ImageView splashImage = findView(R.id.splash_img);
            splashImage.setImageBitmap(image);
        }

        int thirdResId = getResources().getIdentifier("splash_channel_img",
                "drawable", getPackageName());
        if (thirdResId > 0) {
            mHasThirdSplash = true;
            ViewStub vsSplashThird = (ViewStub) findView(R.id.vs_splash_third);
            vsSplashThird.inflate();
            ImageView splashThird = (ImageView) findView(R.id.splash_third);
            splashThird.setImageResource(thirdResId);
            splashThird.setOnClickListener(this);
        }

        findViewById(R.id.splash_app).setOnClickListener(this);

        // Posting defers the network check until the current message finishes, so it does not hold
        // up the first frame of the splash.
        mSplashView.post(new Runnable() {
            @Override
            public void run() {
                asyncCheckSplash();
            }
        });

        // Only one Runnable is scheduled here; on the third-screen path, mStartThirdRunnable
        // schedules home itself once the third screen is shown.
        if (mHasThirdSplash) {
            mSplashView.postDelayed(mStartThirdRunnable, SPLASH_APP_DISPLAY_TIME_MILLIS);
        } else {
            mSplashView.postDelayed(mStartHomeRunnable, SPLASH_APP_DISPLAY_TIME_MILLIS);
        }

        checkShowLottery();
    }

    /**
     * Returns true only while the current time lies strictly between two fixed calendar instants,
     * c2 as start and c1 as end; outside that window, or exactly on a bound, it returns false.
     */
    private boolean checkShowLottery() {
        boolean showLottery = false;

        long curr = System.currentTimeMillis();

        Calendar c1 = Calendar.getInstance();
        c1.set(2015, 5, 8, 0, 0, 0);

        Calendar c2 = Calendar.getInstance();
        c2.set(2015, 5, 2, 0, 0, 0);

        if(curr > c2.getTimeInMillis() && curr < c1.getTimeInMillis()) {
            showLottery = true;
        }

        return showLottery;
    }

    /**
     * Opens MainActivity, then cancels both pending Runnables, so a timer still queued cannot
     * launch it a second time after a tap has already done so.
     */
    private final Runnable mStartHomeRunnable = new Runnable() {
        @Override
        public void run() {
            startHomeActivity();
            mSplashView.removeCallbacks(mStartThirdRunnable);
            mSplashView.removeCallbacks(mStartHomeRunnable);
        }
    };

    /**
     * Switches to the third screen, drops whatever was pending and schedules home 500 ms later;
     * run directly from a tap, it also cancels the original 1500 ms timer so that timer cannot
     * fire again.
     */
    private final Runnable mStartThirdRunnable = new Runnable() {
        @Override
        public void run() {
            mSplashView.showNext();
            mSplashView.removeCallbacks(mStartThirdRunnable);
            mSplashView.removeCallbacks(mStartHomeRunnable);
            mSplashView.postDelayed(mStartHomeRunnable, SPLASH_THIRD_DISPLAY_TIME_MILLIS);
        }
    };

    @Override
    protected void onDestroy() {
        // A screen left early, by back, must not open the main screen when the timer fires.
        mSplashView.removeCallbacks(mStartThirdRunnable);
        mSplashView.removeCallbacks(mStartHomeRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A tap on the app screen with a third screen jumps to it; without one the case has no
        // break and falls through to go home at once, the same as a tap on the third screen.
        switch (v.getId()) {
            case R.id.splash_app:
                if (mHasThirdSplash) {
                    mStartThirdRunnable.run();
                    break;
                }
            case R.id.splash_third:
                mStartHomeRunnable.run();
                break;
        }
    }

    private void showTabletDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivityContext())
                .setTitle(getString(R.string.sorry_darling))
                .setMessage(getResources().getString(R.string.tablet_tips))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.see_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("http://www.homework-app.example/k?partner=tablet");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        System.exit(0);
                    }
                }).create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    System.exit(0);
                }
                return true;
            }
        });
        dialog.show();
    }

    private void startHomeActivity() {
        // Keyed on the presence of first_run rather than its value, so the shortcut is added only
        // once for a given preferences store.
        if (!getPreferences().contains("first_run")) {
            Utils.addShortcut(R.drawable.ic_launcher_new, getClass());
            getPreferences().edit().putBoolean("first_run", true).apply();
        }
        String channelName = JalrevexApplication.getInstance().getChannelName();
        Intent intent;
        if (!getPreferences().getBoolean("hasEnterLottert", false) && checkShowLottery()) {
            if(TARGET_CHANNEL.equals(channelName)) {
                intent = new Intent(getActivityContext(), MainActivity.class);
            } else {
                intent = new Intent(getActivityContext(), MainActivity.class);
            }
        } else {
            intent = new Intent(getActivityContext(), MainActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Decodes the cached splash file as ARGB_8888; returns null when the file is absent, cannot be
     * opened or fails to decode, which sends onCreate to the packaged icon.
     */
    private static Bitmap loadSplashImage() {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            File f = FileUtils.getSplashImageFile();
            if (f != null && f.exists()) {
                BitmapFactory.Options loadOptions = new BitmapFactory.Options();
                loadOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                fis = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(fis, null, loadOptions);
            }
        } catch (FileNotFoundException ignore) {
        } finally {
            // The stream is closed on every path that opened it; close failures are ignored
            // because the bitmap is already decoded or null by then.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Does nothing offline; online it buckets the screen width so the server can send a fitting
     * image, e.g. 600 px wide gives "720" and 1440 px gives "1080".
     */
    private void asyncCheckSplash() {
        if (JalrevexApplication.getInstance().hasNetwork()) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;

            String widthStr;
            if (screenWidth <= 480) {
                widthStr = "480";
            } else if (screenWidth <= 720) {
                widthStr = "720";
            } else {
                widthStr = "1080";
            }
            tryToGetSplashImage(widthStr);
        }
    }

    static void tryToGetSplashImage(String widthStr) {
        String channel = JalrevexApplication.getInstance().getChannelName();
        // The query is the channel name plus the width bucket, e.g. channel uc on a 720 px screen
        // yields "uc?w=720".
        String params = channel + "?w=" + widthStr;

        Response.ResponseListener<JSONObject> listener = new Response.SimpleResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // A positive result whose version is above the stored splash_version (0 when none
                // is stored) starts LoadImageTask with the URL and version; an equal or lower
                // version downloads nothing, e.g. stored 3 and served 3 is skipped.
                if (response.optInt("result") > 0) {
                    String splashUrl = response.optString("splash");
                    int splashVersion = response.optInt("version");
                    int oldVersion = JalrevexApplication.getInstance().getSharedPreferences(
                            "com.jalrevex.sun", Context.MODE_PRIVATE).getInt(
                            "splash_version", 0);
                    if (oldVersion < splashVersion) {
                        new LoadImageTask().executeParallel(splashUrl, String.valueOf(splashVersion));
                    }
                }

            }
        };
        // The request is only queued here and the response arrives later through the listener; as
        // the method is static, the listener works only with application-level state, never with
        // an activity.
        Request request = JYVolley.getInstance().checkNewSplashRequest(params, listener);
        JYVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Vxe.f(newBase);
    }

}
