/*
 * Runs image downloads for DownloadImageInServiceTask in a started service and broadcasts each
 * bitmap tagged with the caller's data type. mCounter counts downloads in flight. Each request
 * raises it, each finished download lowers it, and the service stops itself when it returns to
 * zero.
 */
package com.obdalia.gasvisor.image;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import java.net.URI;
import java.net.URISyntaxException;

public final class DownloadImageService extends Service {

	private int mCounter;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent carries no request, so nothing is counted; with no downloads pending the
		// service stops.
		if (intent == null) {
			if (mCounter == 0) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}

		++mCounter;

		Bundle bundle = intent.getExtras();
		String uriStr = bundle.getString("uri");
		int width = bundle.getInt("width");
		int height = bundle.getInt("height");
		final String dataType = bundle.getString("dataType");

		try {
			URI uri = new URI(uriStr);
			new DownloadImageTask(uri, width, height) {

				@Override
				public void onImageDownloaded(Bitmap bitmap) {
					Intent intent = new Intent(DownloadImageInServiceTask.ACTION_IMAGE_DOWNLOADED);
					intent.putExtra("bitmap", bitmap);
					// The type must equal the one in the caller's filter, or no receiver gets this
					// bitmap.
					intent.setType(dataType);
					DownloadImageService.this.sendBroadcast(intent);

					// stop the service once all pending downloads are done
					--mCounter;
					if(mCounter == 0) {
						stopSelf();
					}
				}
			}.execute();
		} catch (URISyntaxException e) {
			// An unparseable uri starts no download, so mCounter stays raised for this request.
			e.printStackTrace();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
