/*
 * Starts an image download in DownloadImageService and routes the result back to a single
 * callback. execute registers the callback for the downloaded-image action under a data type
 * unique to this request. It then sends the uri, size and that type to the service, which
 * broadcasts the bitmap with the same type, so only this callback's filter matches.
 */
package com.obdalia.gasvisor.image;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.URI;

public final class DownloadImageInServiceTask {
	
	private static int REQUEST_ID = 0;
	
	static final String ACTION_IMAGE_DOWNLOADED = "gasvisor.image.ACTION_IMAGE_DOWNLOADED";
	
	static final String MIME_TYPE = "gasvisor.image/";
	
	private URI mUri;
	
	private int mWidth, mHeight; 
	
	public DownloadImageInServiceTask(URI uri, int width, int height) {
		mUri = uri;
		mWidth = width; mHeight = height;
	}
	
	public void execute(Context context, DownloadImageCallback cb) {
		try {
			// Successive calls get types such as gasvisor.image/0, then gasvisor.image/1.
			final int requestId = REQUEST_ID++;
			// a unique data type lets each callback receive only its own result
			final String dataType = MIME_TYPE + requestId;
			IntentFilter filter = new IntentFilter(ACTION_IMAGE_DOWNLOADED, dataType);
			// The receiver is registered before the service starts, so it exists before any result
			// can be broadcast.
			context.getApplicationContext().registerReceiver(cb, filter);
			
			Intent intent = new Intent(context, DownloadImageService.class);
			intent.putExtra("uri", mUri.toString());
			intent.putExtra("width", mWidth);
			intent.putExtra("height", mHeight);
			intent.putExtra("dataType", dataType);
			context.startService(intent);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
