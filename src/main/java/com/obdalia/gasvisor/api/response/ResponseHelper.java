package com.obdalia.gasvisor.api.response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads response bodies and the operation code the server puts in 409 bodies.
 */
public class ResponseHelper {

    public static final String OPERATION_CODE = "code";

    /**
     * Connects if needed and reads the whole body; for error statuses the error body, or "" when
     * there is none.
     */
    public static String getResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode connects if needed and throws when no response arrives. For statuses of
        // 400 and up, getInputStream would throw, so the error stream is read.
        InputStream inputStream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream is null when the error carries no body.
        if (inputStream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The body is decoded as UTF-8 whatever charset the server declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, length);
            }
        } finally {
            // Closing the reader closes the connection's stream too.
            reader.close();
        }
        return builder.toString();
    }

    /**
     * The code from a body like {"code":5}; -1 when the body holds none.
     */
    public static int getOperationCode(String body) {
        if (body == null) {
            return -1;
        }
        try {
            // A missing key or non-JSON body gives -1. A real code of -1 cannot be told apart from
            // that.
            return new JSONObject(body).getInt(OPERATION_CODE);
        } catch (JSONException e) {
            return -1;
        }
    }
}
