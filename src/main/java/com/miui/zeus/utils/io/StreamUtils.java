package com.miui.zeus.utils.io;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    public static void closeQuietly(Closeable closeable) {
        // Null is allowed, so a finally block can call this without a check.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do: the stream is done with.
            }
        }
    }
}
