/*
 * The background thread and its handler are made lazily at the first post and then kept. Posted
 * tasks run one at a time, in the order they were posted.
 */
package com.zyt.common.content;

import android.os.Handler;
import android.os.HandlerThread;

/** Posts work to one shared background thread. */
public class AsyncHandler {

    private static Handler sHandler;

    /**
     * Synchronized so that two first callers cannot start two threads.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("AsyncHandler");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public static boolean post(Runnable r) {
        return handler().post(r);
    }

    public static boolean postDelayed(Runnable r, long delayMillis) {
        return handler().postDelayed(r, delayMillis);
    }
}
