package com.jalrevex.sun.ui;

import android.content.Context;

/**
 * Stands in for an obfuscated class that SplashActivity.attachBaseContext calls; the code does
 * not show what its work is, so this does nothing.
 */
class Vxe {

    static void f(Context context) {
    }
}
