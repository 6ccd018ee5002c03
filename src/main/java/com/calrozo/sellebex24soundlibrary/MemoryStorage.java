/*
 * Static helpers for the external storage root: its path and whether it is mounted for writing.
 */
package com.calrozo.sellebex24soundlibrary;

import android.os.Environment;

/**
 * The shared external storage (SD card) where records are kept.
 */
public class MemoryStorage {

    /**
     * Path of the external storage root, ending with "/" so a directory name can be appended.
     */
    public static String getSdCardPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For example, /storage/emulated/0 becomes /storage/emulated/0/. A path that already ends
        // in "/" is left as is, so it never ends in "//".
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
