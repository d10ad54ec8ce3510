/*
 * Supplies a default onError that shows a generic server error alert in the given context, leaving
 * only onSuccess for subclasses to write.
 */
package com.obdalia.gasvisor.utils;

import android.content.Context;

import com.obdalia.gasvisor.R;

public abstract class DefaultAsyncResponseHandler<Result> extends AsyncResponseHandler<Result> {
	
	private Context mContext;
	
	public DefaultAsyncResponseHandler(Context context) {
		mContext = context;
	}
	
	abstract public void onSuccess(Result result);
	
	public void onError(com.ellaza.wsc.Error error) {
		Helper.showAlert(mContext, R.string.server_error_msg);
	}

}
