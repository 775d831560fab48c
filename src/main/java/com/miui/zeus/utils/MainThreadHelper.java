/*
 * Queues the runnable on the main looper, so it runs later even when posted from the main thread.
 */
package com.miui.zeus.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
