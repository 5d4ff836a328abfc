package com.zyt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zyt.common.content.UiHandler;

/**
 * Activity base: typed view lookup, the app's preferences and a main-thread handler.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread.
     */
    protected Handler mUiHandler = new UiHandler();

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller, not here.
        return (T) findViewById(id);
    }

    public Context getActivityContext() {
        return this;
    }

    /** The application's preferences file (see {@link BaseApplication#getPreferences()}). */
    public SharedPreferences getPreferences() {
        return ((BaseApplication) getApplication()).getPreferences();
    }

    /**
     * Runs the default back behaviour, bypassing any fragment-first handling an overridden
     * onBackPressed() does, and reports the event as handled.
     */
    public boolean onActivityBackPressed() {
        super.onBackPressed();
        return true;
    }
}
