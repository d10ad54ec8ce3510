/*
 * Runs a task's doInBackground on a newly started thread, then calls onDone on that same thread
 * unless cancel came first.
 */
package com.ellaza.wsc.executor.impl;

import com.ellaza.wsc.Response;
import com.ellaza.wsc.executor.AsyncExecutor;
import com.ellaza.wsc.executor.AsyncTask;

public final class AsyncExecutorImpl<Result> implements AsyncExecutor {

    private AsyncTask<Result> mTask;

    /**
     * The cancel flag is the only state shared between threads, and both of its accessors
     * synchronize on the executor.
     */
    private boolean mCanceled;

    AsyncExecutorImpl(AsyncTask<Result> task) {
        mTask = task;
    }

    private synchronized boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void execute() {
        // Each call starts a new thread, so calling execute twice runs the task twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<Result> response = mTask.doInBackground();

                // Cancel can only suppress onDone and never interrupts doInBackground. A cancel
                // that arrives after this check still lets onDone run.
                if (!isCanceled()) {
                    mTask.onDone(response);
                }
            }
        }).start();
    }

    @Override
    public synchronized void cancel() {
        mCanceled = true;
    }
}
