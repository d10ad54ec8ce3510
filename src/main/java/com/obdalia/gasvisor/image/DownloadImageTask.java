/*
 * Fetches an image over HTTP on a background thread and decodes it to fit the requested bounds. It
 * then hands the bitmap to onImageDownloaded on the UI thread. The bitmap is null on a non-200
 * status, a missing file or an I/O error.
 */
package com.obdalia.gasvisor.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
	
	private final URI mURI;
	
	private final int mWidth, mHeight;
	
	public DownloadImageTask(URI uri, int width, int height) {
		mURI = uri;
		mWidth = width; mHeight = height;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpGet request = new HttpGet(mURI);
		Bitmap result = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			// Any status other than 200 leaves result null.
			if(response.getStatusLine().getStatusCode() != 200) {
				
			} else {
				byte[] byteArray = EntityUtils.toByteArray(response.getEntity());
				// A cancelled task skips decoding; AsyncTask then calls onCancelled instead of
				// onPostExecute, so onImageDownloaded is not reached.
				if(!isCancelled()) {
					result = Helper.shrinkBitmap(byteArray, mWidth, mHeight);
					System.gc();
				}
			}
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		onImageDownloaded(result);
	}

	public abstract void onImageDownloaded(Bitmap bitmap);

}
