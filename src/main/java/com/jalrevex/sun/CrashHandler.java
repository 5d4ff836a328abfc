/*
 * Installs one shared handler as the process-wide default for uncaught exceptions, and remembers
 * whichever default was set before it. When a thread dies, it writes the stack trace to a
 * timestamped log file in the crash directory. It then passes the same thread and throwable to the
 * remembered handler, so the usual crash handling still follows.
 */
package com.jalrevex.sun;

import android.content.Context;

import com.jalrevex.sun.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace to a file in the crash directory, then hands the
 * exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Checking for itself keeps a second init from saving this handler as its own predecessor,
        // which would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(FileUtils.getCrashDir(), "crash-" + time + ".log")));
            ex.printStackTrace(writer);
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
