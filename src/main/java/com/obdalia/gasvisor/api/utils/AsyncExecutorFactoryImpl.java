/*
 * Creates, for each library task, an AsyncExecutorImpl of the same result type, which runs that
 * task on an Android AsyncTask.
 */
package com.obdalia.gasvisor.api.utils;

import com.ellaza.wsc.executor.AsyncExecutor;
import com.ellaza.wsc.executor.AsyncExecutorFactory;
import com.ellaza.wsc.executor.AsyncTask;

public final class AsyncExecutorFactoryImpl implements AsyncExecutorFactory {

	@Override
	public <Result> AsyncExecutor createAsyncExecutor(AsyncTask<Result> task) {
		return new AsyncExecutorImpl<Result>(task);
	}

}
