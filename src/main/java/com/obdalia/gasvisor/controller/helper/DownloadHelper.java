/*
 * Downloads a zipped data file for a geographic code and reports progress and outcomes to the UI
 * through broadcasts. Each publish or alert method builds an Intent whose action is the caller's
 * receiver string, adds one extra, and sends it with the given context. downloadZip() deletes
 * earlier files, streams the HTTP body into a private "geoObjects.zip", and returns whether the
 * zip exists afterwards. Errors are not thrown to the caller; they become a "ConnectException"
 * broadcast and a false result.
 */
package com.obdalia.gasvisor.controller.helper;

import android.content.Context;
import android.content.Intent;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.DownloadApi;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.manager.FileManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

    /**
     * Progress is a percentage in the range 0–100, stored under the key held in
     * R.string.tag_progress.
     */
    public static void publishProgress(Context context, String receiver, int progress) {
        Intent intent = new Intent(receiver);
        intent.putExtra(context.getString(R.string.tag_progress), progress);
        context.sendBroadcast(intent);
    }

    public static void publishDownloadingResults(Context context, String receiver) {
        Intent intent = new Intent(receiver);
        intent.putExtra(context.getString(R.string.tag_result), "FINISHED");
        context.sendBroadcast(intent);
    }

    public static void publishPreparingEvent(Context context, String receiver) {
        Intent intent = new Intent(receiver);
        intent.putExtra(context.getString(R.string.tag_result), "IMPORT");
        context.sendBroadcast(intent);
    }

    /**
     * Asks the receiver to open the country list, passing connectionErrorString as the dialog
     * header.
     */
    public static void countriesListDialog(Context context, String receiver, String connectionErrorString) {
        Intent intent = new Intent(receiver);
        intent.putExtra("header", connectionErrorString);
        intent.putExtra("showCountriesList", true);
        context.sendBroadcast(intent);
    }

    /**
     * A null or empty error string always yields the generic trouble message. Otherwise the
     * network check runs first, and only after it passes does code decide the text: 0 means no
     * connection object was obtained, and any other value, such as the 200 sent after an
     * exception, gives the data-saving message.
     */
    private static void sendServerConnectionAlert(Context context, String receiver, String connectionErrorString, int code) {
        Intent intent = new Intent(receiver);
        if (connectionErrorString == null || connectionErrorString.isEmpty())
            intent.putExtra("ConnectException", context.getString(R.string.some_troubles));
        else if (!InternetController.isWifi(context) || !InternetController.isMobile3G(context))
            intent.putExtra("ConnectException", context.getString(R.string.connection_interrupted));
        else if (code == 0)
            intent.putExtra("ConnectException", context.getString(R.string.no_connection_with_server));
        else
            intent.putExtra("ConnectException", context.getString(R.string.data_saving_error));
        context.sendBroadcast(intent);
    }

    public static void sendNoCountriesAlert(Context context, String receiver) {
        Intent intent = new Intent(receiver);
        intent.putExtra("ConnectException", context.getString(R.string.no_countries));
        context.sendBroadcast(intent);
    }

    public static void notifyServiceHasBeenStopped(Context context, String receiver) {
        Intent intent = new Intent(receiver);
        intent.putExtra("STOP", true);
        context.sendBroadcast(intent);
    }

    /**
     * Both the old zip and the old database file are removed, so an existence check afterwards
     * reflects only the new download.
     */
    public static void clearDownloads(Context context) {
        if (FileManager.getZipFile(context).exists())
            FileManager.getZipFile(context).delete();
        if (FileManager.getDatabaseFile(context).exists())
            FileManager.getDatabaseFile(context).delete();
    }

    /**
     * Returns true only when the zip file exists after the download. If the connection was null,
     * the alert is sent, the file stays deleted and the result is false.
     */
    public static boolean downloadZip(Context context, String receiver, String geoCode, String errorString) {
        boolean answer;

        try {
            clearDownloads(context);
            // The geo code is appended directly to the base URL string from resources.
            download(context, receiver, context.getString(R.string.url_download_zip_file) + geoCode, errorString);
            FlurryTracker.downloadEvent(geoCode, receiver);
            answer = FileManager.getZipFile(context).exists();
        } catch (Exception e) {
            // Any exception, including a malformed URL or an I/O failure mid-stream, is reported
            // with code 200 so the alert can tell it apart from a missing connection.
            sendServerConnectionAlert(context, receiver, errorString, 200);
            answer = false;
            e.printStackTrace();
        }
        return answer;
    }

    private static void download(Context context, String receiver, String url, String errorString) throws InterruptedException, IOException {
        final int bufSize = 8192;
        URL fileUrl = new URL(url);
        HttpURLConnection httpURLConnection = DownloadApi.getDownloadConnection(context, fileUrl, errorString);
        if (httpURLConnection != null) {
            int lengthOfFile = httpURLConnection.getContentLength();
            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream(), bufSize);
            OutputStream outputStream = context.openFileOutput("geoObjects.zip", Context.MODE_PRIVATE);

            // The read chunk is 8192 / 8 = 1024 bytes, while the BufferedInputStream keeps an
            // 8192-byte buffer.
            byte dataBuffer[] = new byte[bufSize / 8];
            long total = 0;
            int count;
            while ((count = inputStream.read(dataBuffer)) != -1) {
                total += count;
                // content length is unknown (-1) or zero for some responses
                if (lengthOfFile > 0)
                    publishProgress(context, receiver, (int) (total * 100 / lengthOfFile));
                outputStream.write(dataBuffer, 0, count);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } else {
            // A null connection is reported with code 0 and the method returns normally without
            // creating the zip.
            sendServerConnectionAlert(context, receiver, errorString, 0);
        }
    }
}
