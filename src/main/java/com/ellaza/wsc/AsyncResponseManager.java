package com.ellaza.wsc;

import java.util.HashMap;
import java.util.Map;

/**
 * Store/restore persistable {@link AsyncResponse}
 */
public final class AsyncResponseManager{
    
    /**
     * Singleton instance
     */
    private static final AsyncResponseManager INSTANCE = new AsyncResponseManager();

    private static long CURRENT_ID = 0;
    
    private Map<Long, PersistableAsyncResponse<?>> mPersistedAsyncResponses;
    
    private AsyncResponseManager(){
        mPersistedAsyncResponses = new HashMap<Long, PersistableAsyncResponse<?>>();
    }

    public static AsyncResponseManager getInstance(){
        return INSTANCE;
    }

    /**
     * Persist {@link AsyncResponse}
     *
     * @param asyncResponse
     * @param <Result>
     * @return id of {@link AsyncResponse}
     * @throws IllegalArgumentException in case if {@link AsyncResponse} already persisted
     */
    public synchronized <Result> long persist(AsyncResponse<Result> asyncResponse) throws IllegalArgumentException{
        // Only a response created by executeAsync can be stored. Any other AsyncResponse fails the
        // cast below with a ClassCastException. The same instance cannot be stored twice while it
        // is still held.
        if(mPersistedAsyncResponses.containsValue(asyncResponse)){
            throw new IllegalArgumentException("AsyncResponse is already persisted.");
        }
        // Persisting first detaches the callback, so a result that arrives while stored is kept
        // but delivered to no one.
        PersistableAsyncResponse<Result> pResponse = (PersistableAsyncResponse)asyncResponse;
        pResponse.persist();
        // The counter is advanced before use, so the first id handed out is 1. Ids are never
        // reused.
        CURRENT_ID++;
        mPersistedAsyncResponses.put(CURRENT_ID, pResponse);
        return CURRENT_ID;
    }

    /**
     * Restore {@link AsyncResponse} by id
     *
     * @param asyncResponseId
     * @param callback
     * @param <Result>
     * @return restored  {@link AsyncResponse}
     * @throws IllegalArgumentException in case if {@link AsyncResponse} with such id is not found
     */
    public synchronized <Result> AsyncResponse<Result> restore(long asyncResponseId, AsyncResponseCallback<Result> callback) throws IllegalArgumentException{
        // An unknown id, or one already restored, is rejected. Each id can be restored only once.
        PersistableAsyncResponse<Result> pResponse = (PersistableAsyncResponse)mPersistedAsyncResponses.get(asyncResponseId);
        if(pResponse == null){
            throw new IllegalArgumentException("Cannot find AsyncResponse for such id.");
        }
        // Removing the entry before reattaching means a later restore with the same id throws.
        mPersistedAsyncResponses.remove(asyncResponseId);
        // Reattaching does not replay a result that completed while stored. Callers should check
        // isCompleted afterwards.
        pResponse.restore(callback);
        return (AsyncResponse<Result>)pResponse;
    }

    /**
     * Implemented only by the response returned from executeAsync. Both methods swap the callback
     * on the running task.
     */
    interface PersistableAsyncResponse<Result>{
        void persist();
        void restore(AsyncResponseCallback<Result> callback);
    }
}
