package com.ellaza.wsc.executor;

import com.ellaza.wsc.Response;

/**
 * doInBackground runs off the caller's thread; onDone runs on the thread its executor picks (the
 * library's default executor calls it on the background thread).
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
