// Stand-in for the AVOSCloud (LeanCloud) SDK entry point: only initialize(), which the app calls at start.
package com.avos.avoscloud;

import android.content.Context;

/**
 * In this stub initialize ignores both keys; the SDK keeps them for its requests.
 */
public class AVOSCloud {

    /**
     * Nothing else of the SDK is used, so there is nothing to set up.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
