/*
 * Hands each task a fresh AsyncExecutorImpl, so executors and their cancel flags are never shared
 * between tasks.
 */
package com.ellaza.wsc.executor.impl;

import com.ellaza.wsc.executor.AsyncExecutor;
import com.ellaza.wsc.executor.AsyncExecutorFactory;
import com.ellaza.wsc.executor.AsyncTask;

public final class AsyncExecutorFactoryImpl implements AsyncExecutorFactory {

    @Override
    public <Result> AsyncExecutor createAsyncExecutor(AsyncTask<Result> task) {
        return new AsyncExecutorImpl<>(task);
    }
}
