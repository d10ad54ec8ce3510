/*
 * Runs a library task on an Android AsyncTask. The task's background work runs off the main
 * thread, and its result goes to onDone on the main thread unless cancel was called first.
 */
package com.obdalia.gasvisor.api.utils;

import com.ellaza.wsc.Response;
import com.ellaza.wsc.executor.AsyncExecutor;

public final class AsyncExecutorImpl<Result> extends android.os.AsyncTask<Void, Void, Response<Result>> implements AsyncExecutor {
	
	private com.ellaza.wsc.executor.AsyncTask<Result> mTask;
	private boolean mCanceled;
	
	AsyncExecutorImpl(com.ellaza.wsc.executor.AsyncTask<Result> task) {
		mTask = task;
	}
	
	private synchronized boolean isCanceled() {
		return mCanceled;
	}
	
	@Override
	public void execute() {
		this.execute(new Void[0]);
	}

	@Override
	public synchronized void cancel() {
		mCanceled = true;
	}

	@Override
	protected Response<Result> doInBackground(Void... params) {
		return mTask.doInBackground();
	}
	
	@Override
	protected void onPostExecute(Response<Result> result) {
		super.onPostExecute(result);
		if (!isCanceled()) {
			mTask.onDone(result);
		}
	}

}
