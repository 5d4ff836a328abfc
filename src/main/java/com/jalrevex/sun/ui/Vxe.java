// Stand-in for an obfuscated class that SplashActivity.attachBaseContext calls; the code does not
// show what its work is, so this does nothing.
package com.jalrevex.sun.ui;

import android.content.Context;

class Vxe {

    /**
     * Takes the context and does nothing with it, so a call has no effect.
     */
    static void f(Context context) {
    }
}
