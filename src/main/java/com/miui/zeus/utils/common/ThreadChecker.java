/*
 * Throws when the caller runs on the main looper, while threads without any looper pass.
 */
package com.miui.zeus.utils.common;

import android.os.Looper;

public class ThreadChecker {
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread.");
        }
    }
}
