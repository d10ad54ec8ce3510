package com.ellaza.wsc.executor;

/**
 * One executor runs a single background task.
 */
public interface AsyncExecutor {

    /**
     * Executes the async task.
     */
    void execute();

    /**
     * Cancels the task.
     */
    void cancel();
}
