// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// makes the app's RequestQueue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /**
     * The context is ignored here; Volley uses it to place its disk cache.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
