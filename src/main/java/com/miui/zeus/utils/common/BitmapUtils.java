package com.miui.zeus.utils.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    // The file's bitmap, or null where it can't be decoded.
    public static Bitmap getBitmap(String path) {
        // Decodes at full size, with no sampling.
        return BitmapFactory.decodeFile(path);
    }
}
