package com.jalrevex.sun.ui;

import android.os.Bundle;
import android.view.View;

import com.zyt.common.BaseFragment;

/**
 * Base of a home banner page: the subclass shows its image in {@link #initImage()} and handles
 * the click on it.
 */
public abstract class BaseBannerFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the superclass has handled the new view, so the subclass works on a view
        // that is already set up.
        initImage();
    }

    protected abstract void initImage();
}
