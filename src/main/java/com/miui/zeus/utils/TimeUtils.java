package com.miui.zeus.utils;

public class TimeUtils {
    public static final long SECOND_MS = 1000L;
    public static final long DAY_MS = SECOND_MS * 60 * 60 * 24;

    // True once more than durationMs has passed since time.
    public static boolean isExpired(long time, long durationMs) {
        // Exactly durationMs after time does not count as expired yet.
        return System.currentTimeMillis() - time > durationMs;
    }
}
