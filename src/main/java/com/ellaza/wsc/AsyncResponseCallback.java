package com.ellaza.wsc;

/**
 * Client interface to retrieve async result {@link AsyncResponse}
 * <br>
 *
 * @param <Result>
 */
public interface AsyncResponseCallback<Result>{

    /**
     * Receives failures as well. Check withError on the response before reading the result.
     */
    void onResponseRetrieved(Response<Result> response);

}
