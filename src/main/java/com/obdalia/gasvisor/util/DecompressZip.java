/*
 * Extracts geoObjects.zip from the app's private files. Entries whose names contain ".db" are
 * written to the private file geoObjects.db. Other entries go to unzipMarkers, which stores each
 * one under a flattened name. One 8 KiB buffer is shared by every copy, so an instance should not
 * run two extractions at once. An IOException is printed and ends the extraction, and the streams
 * are closed in finally.
 */
package com.obdalia.gasvisor.util;

import android.content.Context;

import com.obdalia.gasvisor.manager.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {
    private static final int BUFFER_SIZE = 1024 * 8;

    private Context context;
    /**
     * Reused by every copyStream call this instance makes.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    public DecompressZip(Context context) {
        this.context = context;
    }

    public void unzip() {
        FileInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.openFileInput("geoObjects.zip");
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            // getNextEntry positions the stream at the next entry's data, so copying from
            // zipInputStream reads exactly that entry.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                if (zipEntry.getName().contains(".db")) {
                    if (zipEntry.isDirectory()) {

                    } else {
                        new File(context.getFilesDir(), "geoObjects.db");

                        try {
                            outputStream = context.openFileOutput("geoObjects.db", Context.MODE_PRIVATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        copyStream(zipInputStream, outputStream, buffer, BUFFER_SIZE);
                        zipInputStream.closeEntry();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        // Reset to null so the finally block does not close this entry's stream a
                        // second time.
                        outputStream = null;
                    }
                } else {
                    unzipMarkers(zipEntry, zipInputStream);
                }
            }
            zipInputStream.close();
            zipInputStream = null;
            // The archive is deleted only when every entry was read without an IOException;
            // otherwise it stays on disk.
            FileManager.getZipFile(context).delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                 try {
                     outputStream.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.closeEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void unzipMarkers(ZipEntry zipEntry, ZipInputStream uncompressedData) throws IOException {
        if (!zipEntry.isDirectory()) {
            // An entry named "markers/brand/icon.png" splits into three parts and is saved as
            // "brand_icon.png" in the files directory. File entries with fewer than three parts
            // are skipped.
            String[] fileName = zipEntry.getName().split(File.separator);
            if (fileName.length > 2) {
                File outputFile;
                OutputStream fout = null;

                fileName[1] = fileName[1] + '_' + fileName[2];
                outputFile = new File(context.getFilesDir(), fileName[1]);
                fout = context.openFileOutput(fileName[1], Context.MODE_PRIVATE);

                copyStream(uncompressedData, fout, buffer, BUFFER_SIZE);
                uncompressedData.closeEntry();
                fout.close();
            }
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open for the caller. This lets the zip
     * stream move on to its next entry afterwards.
     */
    public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) throws IOException {
        int length;
        try {
            while ((length = is.read(buffer, 0, bufferSize)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw e;
        }
    }
}
