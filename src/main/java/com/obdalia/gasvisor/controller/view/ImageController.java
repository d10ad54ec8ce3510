/*
 * Resolves a gallery image URI to a readable file path. It first tries the media store DATA
 * column, then the path of a file: URI. If neither gives a readable file, the content is streamed
 * into a new file in the cache directory.
 */
package com.obdalia.gasvisor.controller.view;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an image picked from the gallery into a readable file path.
 */
public class ImageController {

    /**
     * The media store path when it can be read; otherwise the content is copied to the cache
     * directory and that copy's path is returned. Null when the image cannot be read at all.
     */
    public static String getImageFromGallery(Uri uri, Activity activity) {
        if (uri == null) {
            return null;
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Some providers have no DATA column or refuse the query; any exception here is
            // printed and the path stays null.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A file: URI needs no query; its path can be used directly.
        if (path == null && "file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        // Even a path that was found is used only if it can be read; otherwise the content is
        // copied.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(uri, activity);
    }

    private static String copyToCache(Uri uri, Activity activity) {
        // Each call writes a new, timestamped file, and the copy is left in the cache directory.
        File file = new File(activity.getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
            // The resolver can return null instead of throwing; that gives null.
            if (inputStream == null) {
                return null;
            }
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
