/*
 * Carries either a parsed result or an Error, together with the caller's context object. Each
 * factory sets only one of result or error, and withError tells the two kinds apart.
 */
package com.ellaza.wsc;

/**
 * Response object
 *
 * @param <Result>
 */
public class Response<Result>{

    Result mResult;
    
    Object mContext;

    Error mError;

    private Response(){

    }

    /**
     * A null result still counts as success, since withError checks only the error field.
     */
    public static <Result> Response<Result> createResponse(Result result, Object context){
        Response<Result> response = new Response<Result>();
        response.mResult = result;
        response.mContext = context;
        return response;
    }

    public static <Result> Response<Result> createResponse(Result result){
        return createResponse(result, null);
    }

    public static <Result> Response<Result> createResponse(Error error, Object context){
        Response<Result> response = new Response<Result>();
        response.mError = error;
        response.mContext = context;
        return response;
    }

    public static <Result> Response<Result> createResponse(Error error){
        return createResponse(error, null);
    }

    /**
     * True only for responses built by the Error factories with a non-null error.
     */
    public boolean withError(){
        return mError != null;
    }

    public Error getError(){
        return mError;
    }

    public Result getResult(){
        return mResult;
    }
    
    public Object getContext(){
        return mContext;
    }
}
