package com.ellaza.wsc.executor;

import com.ellaza.wsc.Response;

/**
 * doInBackground runs off the caller's thread, and onDone runs on that same thread.
 */
public interface AsyncTask<Result> {

    /**
     * Do web service call here.
     *
     * @return response
     */
    Response<Result> doInBackground();

    /**
     * On task done.
     *
     * @param response the response
     */
    void onDone(Response<Result> response);
}
