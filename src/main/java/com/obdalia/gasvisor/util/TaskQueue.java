/*
 * Keeps at most two pending SearchStationsTask instances, dropping the oldest when a third
 * arrives, and starts them one at a time on the AsyncTask thread pool. The last started task is
 * remembered so that queuing new work can call setExecuting(false) on it.
 */
package com.obdalia.gasvisor.util;

import android.os.AsyncTask;

import com.obdalia.gasvisor.task.SearchStationsTask;

import java.util.ArrayList;

public class TaskQueue<T extends SearchStationsTask> {

    private SearchStationsTask task;
    private boolean isExecuting = false;
    private ArrayList<T> taskQueue;

    public TaskQueue() {
        taskQueue = new ArrayList<>();
    }

    /**
     * With [A, B] queued, put(C) leaves [B, C], so A is never run.
     */
    public void put(T task) {
        if (this.task != null && this.task.isExecuting())
            this.task.setExecuting(false);

        if (taskQueue.size() >= 2) {
            taskQueue.set(0, taskQueue.get(1));
            taskQueue.set(1, task);
        } else {
            taskQueue.add(task);
        }
    }

    /**
     * Clears everything queued so the new task is the only one waiting.
     */
    public void addOnStart(T task) {
        if (this.task != null && this.task.isExecuting())
            this.task.setExecuting(false);

        taskQueue.clear();
        taskQueue.add(task);
    }

    public boolean isExecuting() {
        return isExecuting;
    }

    /**
     * Takes the head of the queue. isExecuting ends false when the queue was empty or when
     * AsyncTask rejects a task that was already executed with IllegalStateException.
     */
    public void executeNext() {
        isExecuting = true;
        T task = null;
        if (taskQueue.size() >= 2) {
            task = taskQueue.get(0);
            taskQueue.set(0, taskQueue.get(1));
            taskQueue.remove(1);
        } else if (taskQueue.size() != 0) {
            task = taskQueue.get(0);
            taskQueue.remove(0);
        }

        if (task != null) {
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                isExecuting = false;
            }
        } else
            isExecuting = false;

        this.task = task;
    }
}
