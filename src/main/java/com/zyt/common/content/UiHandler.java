package com.zyt.common.content;

import android.os.Handler;
import android.os.Looper;

/** A Handler bound to the main looper. */
public class UiHandler extends Handler {

    public UiHandler() {
        // The main looper is named explicitly, so this can be built on a thread without a looper
        // and still post to the UI.
        super(Looper.getMainLooper());
    }
}
