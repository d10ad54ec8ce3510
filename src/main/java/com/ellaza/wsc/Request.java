/*
 * Runs a request whose raw content comes from the abstract getResponseContent, which subclasses
 * supply; DefaultRequestImpl opens the request URL as a stream. execute feeds that stream to a
 * caller's Parser and turns any result or failure into a Response that carries the request
 * context. executeAsync wraps execute in a task run by an AsyncExecutor, stores the response when
 * onDone fires and forwards it to the current callback, and returns a handle that
 * AsyncResponseManager can detach from its callback and later reattach. SimpleRequestBuilder
 * creates a Request subclass reflectively and places the parameters in the URL or the body,
 * depending on method and media type.
 */
package com.ellaza.wsc;

import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;
import com.ellaza.wsc.executor.AsyncExecutor;
import com.ellaza.wsc.executor.AsyncExecutorFactory;
import com.ellaza.wsc.executor.AsyncTask;
import com.ellaza.wsc.executor.impl.AsyncExecutorFactoryImpl;
import com.ellaza.wsc.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for request
 */
public abstract class Request{

    /**
     * Used by the two-argument executeAsync, so all such calls share this one factory instance.
     */
    private static final AsyncExecutorFactory DEFAULT_EXECUTOR_FACTORY = new AsyncExecutorFactoryImpl();
    
    private String mRequestUrl;

    private String mBody;

    private String mMediaType;

    /**
     * Holds RequestBuilder.METHOD_GET or METHOD_POST when set by SimpleRequestBuilder; an unset
     * field is 0, which equals METHOD_GET.
     */
    private int mMethod;

    /**
     * Copied into every Response that execute builds, error responses included; null when the
     * one-argument or no-argument constructor is used.
     */
    private Object mContext;

    public Request(String requestUrl, Object context){
        mRequestUrl = requestUrl;
        mContext = context;
    }

    public Request(String requestUrl){
        mRequestUrl = requestUrl;
    }

    public Request(){

    }

    public String getRequestUrl(){
        return mRequestUrl;
    }

    public void setRequestUrl(String requestUrl){
        this.mRequestUrl = requestUrl;
    }

    public String getBody(){
        return mBody;
    }

    public void setBody(String body){
        this.mBody = body;
    }

    public String getMediaType(){
        return mMediaType;
    }

    public void setMediaType(String mediaType){
        this.mMediaType = mediaType;
    }

    public int getMethod(){
        return mMethod;
    }

    public void setMethod(int method){
        this.mMethod = method;
    }

    /**
     * Execute request and return response {@link Response}
     *
     * @param parser
     * @param <Result>
     * @return
     */
    public <Result> Response<Result> execute(Parser<Result> parser){
        // The outer catch turns any exception not handled inside, such as a failure in
        // getResponseContent, a RuntimeException from the parser or a failing close, into an error
        // Response with code 1 and the exception's message.
        try{
            Response<Result> response;
            InputStream inStream = getResponseContent();
            try{
                Result result;
                try {
                    // Parse failures become an Error with the exception's own code and message;
                    // the finally block still closes the stream before these early returns
                    // complete.
                    result = parser.parse(inStream);
                }catch(ResponseFormatException e){
                    response = Response.createResponse(new Error(e.getCode(), e.getMessage()), mContext);
                    return response;
                }catch(TransferException e){
                    response = Response.createResponse(new Error(e.getCode(), e.getMessage()), mContext);
                    return response;
                }
                response = Response.createResponse(result, mContext);
            }finally{
                inStream.close();
            }
            return response;
        }catch(Exception e){
            return Response.createResponse(new Error(1, e.getMessage()), mContext);
        }
    }

    /**
     * Execute request asynchronously and return {@link AsyncResponse} 
     *
     * @param parser
     * @param callback
     * @param <Result>
     * @return
     */
    public <Result> AsyncResponse<Result> executeAsync(Parser<Result> parser, AsyncResponseCallback<Result> callback){
        return executeAsync(parser, callback, DEFAULT_EXECUTOR_FACTORY);
    }

    /**
     * Execute request asynchronously and return {@link AsyncResponse}
     *
     * @param parser
     * @param callback
     * @param executorFactory
     * @param <Result>
     * @return
     */
    public <Result> AsyncResponse<Result> executeAsync(Parser<Result> parser, AsyncResponseCallback<Result> callback, AsyncExecutorFactory executorFactory){
        // The executor calls doInBackground, which does the blocking execute, and then onDone,
        // which stores the result and notifies the callback. getResponse, setCallback and onDone
        // all synchronize on the task, so swapping the callback and delivering the response never
        // overlap.
        final class AsyncTaskImpl implements AsyncTask<Result>{
            private Response<Result> mResponse;
            private Parser<Result> mParser;
            private AsyncResponseCallback<Result> mCallback;

            AsyncTaskImpl(Parser<Result> parser, AsyncResponseCallback<Result> callback){
                mParser = parser;
                mCallback = callback;
            }

            synchronized Response<Result> getResponse(){
                return mResponse;
            }
            
            synchronized void setCallback(AsyncResponseCallback<Result> callback){
                mCallback = callback;
            }
            
            @Override
            public Response<Result> doInBackground(){
                return Request.this.execute(mParser);
            }

            @Override
            public synchronized void onDone(Response<Result> response){
                mResponse = response;
                // The callback is null after persist, and the response is then only stored;
                // restore sets a new callback without replaying a response that has already
                // arrived, which stays reachable through getResponse.
                if(mCallback != null){
                    mCallback.onResponseRetrieved(response);
                }
            }
        }
        AsyncTaskImpl at = new AsyncTaskImpl(parser, callback);
        // Execution starts before the handle is returned, so onDone, and with it the callback, may
        // run before executeAsync returns.
        AsyncExecutor ae = executorFactory.createAsyncExecutor(at);
        ae.execute();
        // Also implements PersistableAsyncResponse, so AsyncResponseManager can cast it in persist
        // and restore.
        final class AsyncResponseImpl implements AsyncResponse<Result>, AsyncResponseManager.PersistableAsyncResponse<Result>{
            private AsyncTaskImpl mAsyncTaskImpl;
            private AsyncExecutor mAsyncExecutor;

            AsyncResponseImpl(AsyncTaskImpl asyncTaskImpl, AsyncExecutor asyncExecutor){
                mAsyncTaskImpl = asyncTaskImpl;
                mAsyncExecutor = asyncExecutor;
            }


            @Override
            public boolean isCompleted(){
                // Completion means onDone has stored a non-null response.
                return mAsyncTaskImpl.getResponse() != null;
            }

            @Override
            public Response<Result> getResponse(){
                // Throws IllegalStateException instead of waiting for the task to finish.
                if(!isCompleted()){
                    throw new IllegalStateException("Response is not retrieved yet.");
                }
                return mAsyncTaskImpl.getResponse();
            }

            @Override
            public synchronized void cancel(){
                // Cancellation is left to the executor; the callback and any stored response are
                // not cleared here.
                mAsyncExecutor.cancel();
            }

            @Override
            public void persist(){
                // Detaching the callback lets the handle outlive the original caller while
                // AsyncResponseManager holds it by id.
                mAsyncTaskImpl.setCallback(null);
            }

            @Override
            public void restore(AsyncResponseCallback<Result> callback){
                mAsyncTaskImpl.setCallback(callback);
            }
        }
        return new AsyncResponseImpl(at, ae);
    }

    /**
     * Do actual work. Read response to get stream with data
     *
     * @return
     */
    protected abstract InputStream getResponseContent();
    
    /**
     * Decodes the content as UTF-8.
     */
    protected String getResponseContentAsString(){
        return getResponseContentAsString(Charset.forName("UTF-8"));
    }
    
    protected String getResponseContentAsString(Charset charset){
        // Each call fetches the content again through getResponseContent and hands the stream to
        // Helper.readAsString.
        InputStream inStream = getResponseContent();
        return Helper.readAsString(inStream, charset);
    }
    
    /**
     * Uses only the request URL, opened with java.net.URL.openStream; body, media type and method
     * are not read here.
     */
    public static class DefaultRequestImpl extends Request{
        
        public DefaultRequestImpl(){
            super();
        }

        public DefaultRequestImpl(String uri){
            super(uri);
        }
        
        @Override
        public InputStream getResponseContent(){
            try{
                // A malformed URL or an I/O failure is rethrown unchecked, which execute turns
                // into an error Response with code 1.
                URL url = new URL(getRequestUrl());
                InputStream inStream = url.openStream();
                return inStream;
            }catch(MalformedURLException e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }catch(IOException e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Simple interface to build request. Use builder pattern
     *
     */
    public interface RequestBuilder{
        /**
         * The only method values SimpleRequestBuilder.getRequest accepts; any other value makes it
         * throw IllegalStateException.
         */
        int METHOD_GET = 0;
        int METHOD_POST = 1;

        RequestBuilder setBaseUrl(String baseUrl);
        
        RequestBuilder setParam(String key, String value);
        
        /**
         * Post body
         *
         * @param body
         * @return
         */
        RequestBuilder setBody(String body);

        /**
         * Content-Type of the request
         *
         * @param mediaType
         * @return
         */
        RequestBuilder setMediaType(String mediaType);
        
        RequestBuilder setMethod(int method);
        
        Request getRequest();
    }
    
    /**
     * Collects URL, parameters, body, media type and method, and applies them to a new Request in
     * getRequest; the method defaults to 0, METHOD_GET.
     */
    public static class SimpleRequestBuilder implements RequestBuilder{
        
        private String mBaseUrl;
        private Map<String, String> mParams;

        private String mBody;
        private String mMediaType;
        private int mMethod;

        public SimpleRequestBuilder(){

        }

        @Override
        public SimpleRequestBuilder setBaseUrl(String baseUrl){
            mBaseUrl = baseUrl;
            return this;
        }

        @Override
        public SimpleRequestBuilder setParam(String key, String value){
            // The map is created only on the first setParam, so a builder with no parameters
            // yields a null query string and the base URL is used unchanged; a repeated key keeps
            // its last value.
            if(mParams == null){
                mParams = new HashMap<String, String>();
            }
            mParams.put(key, value);
            return this;
        }

        @Override
        public SimpleRequestBuilder setBody(String body){
            mBody = body;
            return this;
        }

        @Override
        public SimpleRequestBuilder setMediaType(String mediaType){
            mMediaType = mediaType;
            return this;
        }

        @Override
        public SimpleRequestBuilder setMethod(int method){
            mMethod = method;
            return this;
        }

        @Override
        public Request getRequest(){
            return getRequest(DefaultRequestImpl.class);
        }
        
        /**
         * clazz needs an accessible no-argument constructor; instantiation failures are rethrown
         * unchecked.
         */
        public Request getRequest(Class<? extends Request> clazz){
            String queryString = getQueryString();
            Request request;
            try{
                request = clazz.newInstance();
            }catch(InstantiationException e){
                throw new RuntimeException(e);
            }catch(IllegalAccessException e){
                throw new RuntimeException(e);
            }
            switch(mMethod){
                case METHOD_GET:
                    request.setRequestUrl(queryString == null ? mBaseUrl : String.format(mBaseUrl.contains("?") ? "%s&%s" : "%s?%s", mBaseUrl, queryString));
                    break;
                case METHOD_POST:
                    // A form-encoded POST sends the parameters as the body and drops any setBody
                    // value; any other POST media type puts the parameters in the URL and sends
                    // mBody.
                    if("application/x-www-form-urlencoded".equals(mMediaType)){
                        request.setRequestUrl(mBaseUrl);
                        request.setBody(queryString);
                    }else{
                        request.setRequestUrl(queryString == null ? mBaseUrl : String.format(mBaseUrl.contains("?") ? "%s&%s" : "%s?%s", mBaseUrl, queryString));
                        request.setBody(mBody);
                    }
                    break;
                default:
                    throw new IllegalStateException();
            }
            // Applied on every accepted path, after the URL and body are chosen.
            request.setMediaType(mMediaType);
            request.setMethod(mMethod);
            return request;
        }
        
        /**
         * Joins entries as key=value separated by '&', without URL encoding, in HashMap iteration
         * order, so the order is unspecified: {a=1, b=2} may give "a=1&b=2" or "b=2&a=1". Returns
         * null when no parameter was set.
         */
        private String getQueryString(){
            Map<String, String> params = mParams;
            if(params != null){
                StringBuilder sb = new StringBuilder();
                {
                    boolean firstParam = true;
                    for(Map.Entry<String, String> entry : params.entrySet()){
                        if(firstParam){
                            firstParam = false;
                        }else{
                            sb.append("&");
                        }
                        sb.append(entry.getKey());
                        sb.append("=");
                        sb.append(entry.getValue());
                    }
                }
                return sb.toString();
            }
            return null;
        }
    }
}
