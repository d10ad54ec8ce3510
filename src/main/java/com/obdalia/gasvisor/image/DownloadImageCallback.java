/*
 * Receives the downloaded-image broadcast, unregisters itself so it gets no later broadcast, and
 * passes the bitmap extra to the subclass.
 */
package com.obdalia.gasvisor.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public abstract class DownloadImageCallback extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.unregisterReceiver(this);
		
		Bitmap bitmap =  intent.getExtras().getParcelable("bitmap");
		
		onImageDownloaded(bitmap);
	}

	public abstract void onImageDownloaded(Bitmap bitmap);

}
