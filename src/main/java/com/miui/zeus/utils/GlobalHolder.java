/*
 * Holds the process-wide application context and a single lazily started worker thread. Work
 * posted to that handler runs there one task at a time, in posting order.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class GlobalHolder {
    private static Context applicationContext;
    private static Handler workerHandler;

    // Called by the app at start-up.
    public static void setApplicationContext(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    // One background thread, started on first use.
    public static synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("zeus-worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }
}
