/*
 * Collects distances from one origin to many points through a MapsApiProvider, and formats
 * locations, units and ids as request strings or JSON. The single-point variant requests one
 * destination at a time, and each callback polls the next point from a shared queue. The chunked
 * variant sends batches, pauses 10 s at a 100-distance budget and retries a failed batch once.
 * Both variants return an AsyncResponse whose result and cancel flag sit in ValueHolders shared
 * with the callback.
 */
package com.obdalia.gasvisor.api.utils;

import android.os.Handler;

import com.obdalia.gasvisor.api.maps.MapsApiProvider;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.UnitType;
import com.ellaza.wsc.AsyncChunkResponseCallback;
import com.ellaza.wsc.AsyncResponse;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Helper {

	/**
	 * The next point is requested only from inside the previous point's callback, so requests
	 * never overlap and distances are appended in queue order.
	 */
	public static AsyncResponse<List<Distance>> getDistances(final Location fromPoint, final List<Location> toPoints, final AsyncResponseCallback<List<Distance>> callback, final MapsApiProvider provider) {
        final Queue<Location> pointQueue = new LinkedList<Location>(toPoints);
        final List<Distance> result = new ArrayList<Distance>(toPoints.size());
        final ValueHolder<Response<List<Distance>>> responseHolder = new ValueHolder<Response<List<Distance>>>(null);
        final ValueHolder<Boolean> canceled = new ValueHolder<Boolean>(false);
        
        class ChunkResponseCallback implements AsyncResponseCallback<Distance> {
            @Override
            public void onResponseRetrieved(Response<Distance> singlePartResponse) {
                if (canceled.getValue()) {
                    return;
                }
                if (singlePartResponse.withError()) {
                    // One failed point fails the whole request: the remaining queue is abandoned
                    // and the partial result is never delivered.
                    callback.onResponseRetrieved(Response.<List<Distance>>createResponse(singlePartResponse.getError()));
                } else {
                    result.add(singlePartResponse.getResult());
                    if (pointQueue.isEmpty()) {
                        responseHolder.setValue(Response.<List<Distance>>createResponse(result));
                        callback.onResponseRetrieved(responseHolder.getValue());
                    } else {
                        provider.getDistance(fromPoint, pointQueue.poll(), this);
                    }
                }
            }
        }
        
        // With an empty toPoints no point is requested; the empty result is delivered at once.
        if (pointQueue.isEmpty()) {
            responseHolder.setValue(Response.<List<Distance>>createResponse(result));
            callback.onResponseRetrieved(responseHolder.getValue());
        } else {
            provider.getDistance(fromPoint, pointQueue.poll(), new ChunkResponseCallback());
        }
        return new AsyncResponse<List<Distance>>() {
            @Override
            public boolean isCompleted() {
                // Set only on success, so after an error or a cancel this stays false and
                // getResponse returns null.
                return responseHolder.getValue() != null;
            }

            @Override
            public Response<List<Distance>> getResponse() {
                return responseHolder.getValue();
            }

            @Override
            public void cancel() {
                canceled.setValue(true);
            }
        };
    }
	
	/**
	 * Removes up to splitNum points from the head of the queue; with 7 queued and splitNum 3,
	 * successive calls yield 3, 3, then 1 point.
	 */
	private static List<Location>getLocationsChunk(final Queue<Location> pointQueue, int splitNum){
		final int size = Math.min(pointQueue.size(), splitNum);
        final List<Location> _toPoints = new ArrayList<Location>(size);
        for (int i = 0; i < size; i++) {
            _toPoints.add(pointQueue.poll());
        }
        return _toPoints;
	}
	
    /**
     * The callback must also be an AsyncChunkResponseCallback, because each successful batch is
     * cast to it and reported with its start index before the final result.
     */
    public static AsyncResponse<List<Distance>> getDistances(final Location fromPoint, final List<Location> toPoints, final AsyncResponseCallback<List<Distance>> callback, final MapsApiProvider provider, final int splitNum) {
        final Queue<Location> pointQueue = new LinkedList<Location>(toPoints);
        final List<Distance> result = new ArrayList<Distance>(toPoints.size());
        final ValueHolder<List<Location>> chunkOfPoints = new ValueHolder<List<Location>>(null);
        final ValueHolder<Response<List<Distance>>> responseHolder = new ValueHolder<Response<List<Distance>>>(null);
        final ValueHolder<Boolean> canceled = new ValueHolder<Boolean>(Boolean.FALSE);
        // True while a failed batch waits for its single retry; the next success resets it.
        final ValueHolder<Boolean> secondAttempt = new ValueHolder<Boolean>(Boolean.FALSE);
        final ValueHolder<Integer> packageSize = new ValueHolder<Integer>(0);
        
        // Created on the calling thread, which therefore needs a Looper; delayed retries and
        // pauses run on that thread.
        Handler handler = new Handler();
        
        class ChunkResponseCallback implements AsyncResponseCallback<List<Distance>>,Runnable {
            @Override
            public void onResponseRetrieved(Response<List<Distance>> response) {
                if (canceled.getValue()) {
                    return;
                }
                if (response.withError()) {
                    // On a first failure, chunkOfPoints keeps the batch, the budget resets, and
                    // run() is posted after 10 s to resend it. A second consecutive failure
                    // reports the error to the callback.
                    if (!secondAttempt.getValue()){
                    	secondAttempt.setValue(Boolean.TRUE);
                    	packageSize.setValue(0);
                    	handler.postDelayed(this, 10*1000);
                    } else{callback.onResponseRetrieved(Response.<List<Distance>>createResponse(response.getError()));}
                } else {
                	secondAttempt.setValue(Boolean.FALSE);
                    // Clearing the batch makes run() poll a fresh one instead of resending this
                    // one.
                    chunkOfPoints.setValue(null);
                    // This is where the batch starts in the full result: after batches of 25 and
                    // 25, the third batch reports index 50.
                    int fromIndex = result.size();
                    result.addAll(response.getResult());
                    packageSize.setValue(packageSize.getValue()+response.getResult().size());
                    if (pointQueue.isEmpty()) {
                        responseHolder.setValue(Response.<List<Distance>>createResponse(result));
                        ((AsyncChunkResponseCallback<List<Distance>>)callback).onChunkResponseRetrieved(fromIndex, Response.<List<Distance>>createResponse(response.getResult()));
                        callback.onResponseRetrieved(responseHolder.getValue());
                    } else {
                    	((AsyncChunkResponseCallback<List<Distance>>)callback).onChunkResponseRetrieved(fromIndex, Response.<List<Distance>>createResponse(response.getResult()));
                        this.run();
                    }
                }
            }

			@Override
			public void run() {
				// Wait 10 s before sending more once the next chunk would exceed 100 points
				if (packageSize.getValue()+splitNum > 100) {
                	// Example: if each batch returns 25 distances, the fourth batch brings
                	// packageSize to 100. Since 100 + 25 exceeds 100, the next batch waits 10 s
                	// and the count restarts at 0.
                	packageSize.setValue(0);
                	handler.postDelayed(this, 10*1000);
                }else{
                	// A null batch means the last one succeeded; a non-null one is the failed
                	// batch being retried.
                	if(chunkOfPoints.getValue()==null)chunkOfPoints.setValue(Helper.getLocationsChunk(pointQueue, splitNum));
                	provider.getDistances(fromPoint, chunkOfPoints.getValue(), this);
                }
			}	
        }
        
        // The first batch is sent at once, without the budget check.
        chunkOfPoints.setValue(getLocationsChunk(pointQueue, splitNum));
        provider.getDistances(fromPoint, chunkOfPoints.getValue(), new ChunkResponseCallback());
        return new AsyncResponse<List<Distance>>() {
            @Override
            public boolean isCompleted() {
                return responseHolder.getValue() != null;
            }

            @Override
            public Response<List<Distance>> getResponse() {
                return responseHolder.getValue();
            }

            @Override
            public void cancel() {
                canceled.setValue(true);
            }
        };
    }
	
	/**
	 * Metric and Imperial map to lowercase request values, and any other unit falls back to its
	 * enum name; a null unitType makes the switch throw NullPointerException.
	 */
	public static String toString(UnitType unitType) {
		String res;
		switch(unitType) {
			case Metric:
				res = "metric";
				break;
			case Imperial:
				res = "imperial";
				break;
			default:
				res = unitType.toString();
				break;
		}
		return res;
	}
	
	/**
	 * Formats as latitude,longitude with no spaces; latitude 52.5 and longitude 13.4 give
	 * 52.5,13.4.
	 */
	public static String toString(Location geoPoint) {
		return new StringBuilder()
				.append(geoPoint.getLatitude())
				.append(",")
				.append(geoPoint.getLongitude())
				.toString();
	}
	
	/**
	 * Joins points with '|': two points give 52.5,13.4|48.1,11.6, and an empty list gives an empty
	 * string.
	 */
	public static String toString(List<Location> geoPoints) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < geoPoints.size(); i++) {
			if(i != 0) {
				sb.append('|');
			}
			sb.append(toString(geoPoints.get(i)));
		}
		return sb.toString();
	}
	
	/**
	 * Appends each id with a trailing comma, then cuts the last character, so [1, 2, 3] gives
	 * 1,2,3. An empty list makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public static final String idListToString(ArrayList<Integer> ids) {
		String result = "";
		for (int id : ids)
			result += id + ",";
		return result.substring(0, result.length() - 1);
	}
	
    /**
     * Joins ids with commas, so [a, b] gives a,b; null throws NullPointerException and an empty
     * list throws IllegalArgumentException.
     */
    public static final String idsToString(ArrayList<String> ids) {
        if (ids == null) throw new NullPointerException();
        if (ids.size() == 0) throw new IllegalArgumentException();
        
        StringBuilder sb = new StringBuilder();
        sb.append(ids.get(0));
        for (int i = 1; i < ids.size(); i++) {
            sb.append(',').append(ids.get(i));
        }
        return sb.toString();
    }
    
    /**
     * Serializes the list with Jackson; any Jackson or I/O failure is printed and rethrown wrapped
     * in an unchecked RuntimeException.
     */
    public static String toJSON(List<Location> list) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
			return mapper.writeValueAsString(list);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (JsonMappingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
	
}
