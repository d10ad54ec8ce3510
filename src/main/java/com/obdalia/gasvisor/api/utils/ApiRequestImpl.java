/*
 * Turns a web-service request into its response body stream, choosing the transport from the
 * request's method code. Code 0 sends a GET through Apache HttpClient, code 1 sends a POST with
 * the request body through HttpURLConnection, and any other code throws IllegalArgumentException.
 * Both transports return null instead of throwing when the exchange fails.
 */
package com.obdalia.gasvisor.api.utils;

import com.ellaza.wsc.Request;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ApiRequestImpl extends Request {
	
	@Override
	protected InputStream getResponseContent() {
		switch (getMethod()) {
			case 0:
				return doGet();
			case 1:
				return doPost();
			default:
				throw new IllegalArgumentException();
		}
	}
	
	private InputStream doGet() {
		InputStream is = null;
		
		HttpGet request = new HttpGet(getRequestUrl());
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return is;
	}
	
	private InputStream doPost() {
		BufferedInputStream is = null;
		
		try {
			// Create connection
            URL url = new URL(getRequestUrl());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", getMediaType());

            // getBytes() encodes with the platform default charset, and Content-Length is the byte
            // count, not the character count, so a multi-byte character adds more than one.
            byte[] bytes = getBody().getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            connection.setUseCaches (false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            // Send request
            OutputStream wr = connection.getOutputStream();
            // The whole body is written and the stream closed before the response is read.
            wr.write(bytes);
            wr.flush();
            wr.close();
            
            // For an HTTP error status this call throws, so the catch below leaves the method
            // returning null.
            InputStream tmpIs = connection.getInputStream();
            is = new BufferedInputStream(tmpIs);
            
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return is;
	}
	
}
