package com.jalrevex.sun.ui;

import android.view.View;

/**
 * Banner fragment whose image setup and click handler are both empty, adding no behaviour to the
 * base banner.
 */
public class LocalBannerFragment extends BaseBannerFragment {

    public static final String TAG = "LocalBannerFragment";

    @Override
    protected void initImage() {

    }

    @Override
    public void onClick(View v) {

    }
}
