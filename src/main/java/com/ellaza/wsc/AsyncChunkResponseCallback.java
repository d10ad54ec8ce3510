package com.ellaza.wsc;

/**
 * Client interface to retrieve chunked async results, extending {@link AsyncResponseCallback}
 * <br>
 *
 * @param <Result>
 */
public interface AsyncChunkResponseCallback<Result> extends AsyncResponseCallback<Result>{

    /**
     * Called once per received chunk. chunkIndex identifies which chunk the response belongs to.
     */
    void onChunkResponseRetrieved(int chunkIndex, Response<Result> response);

}
