package com.zyt.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zyt.common.content.UiHandler;

/**
 * Fragment base: typed view lookup in the fragment's view, the app's preferences, main-thread
 * handlers and back/resume hooks driven by the host activity.
 */
public class BaseFragment extends Fragment {

    protected Handler mUiHandler = new UiHandler();
    /**
     * The same object as mUiHandler: both post to the main thread.
     */
    protected Handler mHandler = mUiHandler;

    private BaseApplication mApplication;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach and kept afterwards; before the first attach getPreferences() throws
        // NullPointerException.
        mApplication = (BaseApplication) activity.getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        onFragmentPause();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // getView() is null before onCreateView and after onDestroyView, so calling this then
        // throws NullPointerException.
        return (T) getView().findViewById(id);
    }

    /** The host activity, or null while detached. */
    public Context getActivityContext() {
        return getActivity();
    }

    /** The application's preferences file (see {@link BaseApplication#getPreferences()}). */
    public SharedPreferences getPreferences() {
        return mApplication.getPreferences();
    }

    public void hideKeypad() {
        Activity activity = getActivity();
        // With no focused view there is no window to hide the keyboard from, so nothing is done.
        View v = activity == null ? null : activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /** Runs the host activity's default back behaviour (see BaseActivity.onActivityBackPressed). */
    public boolean onActivityBackPressed() {
        // The host must be a BaseActivity (else ClassCastException) and attached (else
        // NullPointerException).
        return ((BaseActivity) getActivity()).onActivityBackPressed();
    }

    /** Lets the fragment consume back first; returns true when it did. */
    public boolean onFragmentBackPressed() {
        return false;
    }

    /** Called from onResume(), and by hosts when the fragment comes to the front again. */
    public void onFragmentResume() {
    }

    /** Called from onPause(), and by hosts when another fragment covers this one. */
    public void onFragmentPause() {
    }

    /**
     * A task that belongs to a fragment: go() runs only while the owner is still added to its
     * activity, so posted or delayed work does nothing after the fragment has gone.
     */
    public static abstract class FragmentRunnable implements Runnable {

        private final String mName;
        private final Fragment mOwner;

        public FragmentRunnable(String name, Fragment owner) {
            mName = name;
            mOwner = owner;
        }

        public abstract void go();

        @Override
        public void run() {
            // Once the owner is removed, or before it is added, go() is skipped silently.
            if (mOwner.isAdded()) {
                go();
            }
        }

        @Override
        public String toString() {
            // The name shows up when the task is printed or logged.
            return "FragmentRunnable[" + mName + "]";
        }
    }
}
