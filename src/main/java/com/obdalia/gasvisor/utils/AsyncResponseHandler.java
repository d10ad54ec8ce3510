/*
 * Splits a response callback into two hooks: an error response goes to onError with its error, and
 * any other response goes to onSuccess with its result.
 */
package com.obdalia.gasvisor.utils;

import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;

public abstract class AsyncResponseHandler<Result> implements AsyncResponseCallback<Result> {
	
	abstract public void onSuccess(Result result);
	
	abstract public void onError(com.ellaza.wsc.Error error);

	@Override
	public void onResponseRetrieved(Response<Result> response) {
		if (response.withError()) {
			onError(response.getError());
		} else {
			onSuccess(response.getResult());
		}
	}

}
