package com.obdalia.gasvisor.manager;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept in the app's files directory: the downloaded zip, the station database unpacked from
 * it and the brand marker images.
 */
public class FileManager {

    /**
     * Markers come from zip entries "x/marker/<brand key>.png", which DecompressZip flattens to
     * "marker_<brand key>.png"; generated markers are stored under the same name.
     */
    private static final String MARKER_PREFIX = "marker_";
    private static final String MARKER_EXTENSION = ".png";

    public static File getZipFile(Context context) {
        return new File(context.getFilesDir(), "geoObjects.zip");
    }

    public static File getDatabaseFile(Context context) {
        return new File(context.getFilesDir(), "geoObjects.db");
    }

    public static File getMarker(Context context, String brandKey) {
        return new File(context.getFilesDir(), MARKER_PREFIX + brandKey + MARKER_EXTENSION);
    }

    /**
     * True when at least one marker file is stored.
     */
    public static boolean isMarkers(Context context) {
        // list() returns null when the directory can't be read; that counts as no markers.
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String name : files) {
                // Only the prefix is checked, so any file starting with "marker_" counts.
                if (name.startsWith(MARKER_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String brandKey) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getMarker(context, brandKey));
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            // A failed write is only logged and the caller is not told. A file already created may
            // be left behind.
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing file or path gives 0.
     */
    public static long getFileSizeInKb(String path) {
        // Integer division rounds down: 1536 bytes gives 1. File.length() is 0 for a missing file.
        return path == null ? 0 : new File(path).length() / 1024;
    }
}
