package com.miui.zeus.utils.io;

import java.io.File;

public class FileHelper {
    // Deletes a file, or a folder with all it holds.
    public static void delete(File file) {
        // A plain file gives null here, which ends the recursion; failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
