package com.ellaza.wsc;

/**
 * Async response for {@link com.ellaza.wsc.Request}
 * @param <Result>
 */
public interface AsyncResponse<Result>{

    /**
     * True once the background task has stored a response, whether it is a result or an error.
     */
    boolean isCompleted();

    /**
     * Throws IllegalStateException if called before isCompleted returns true.
     */
    Response<Result> getResponse();

    void cancel();

}
