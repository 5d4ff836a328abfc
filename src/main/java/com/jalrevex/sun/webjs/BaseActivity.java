package com.jalrevex.sun.webjs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the web screens: onCreate calls onInitView() (which sets the content view) and then
 * onInitData(savedInstanceState).
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are set up first so that onInitData can find them. A recreated activity gets its
        // saved state in onInitData.
        onInitView();
        onInitData(savedInstanceState);
    }

    public abstract void onInitView();

    public abstract void onInitData(Bundle savedInstanceState);

    /** Whether the screen wants a tinted status bar. */
    public abstract boolean isEnableBarTint();

    /** Whether the screen's layout has the title bar. */
    public abstract boolean hasTitle();

    /**
     * The root of the layout set with setContentView, or null when none was set.
     */
    public View getRootView() {
        // android.R.id.content holds what setContentView added, and its first child is that
        // layout.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }
}
