package com.ellaza.wsc.executor;

/**
 * Each call gives a new executor bound to the given task.
 */
public interface AsyncExecutorFactory {

    /**
     * Creates a new async executor.
     *
     * @param task the async task
     * @param <T> the result type
     * @return the new instance
     */
    <T> AsyncExecutor createAsyncExecutor(AsyncTask<T> task);
}
