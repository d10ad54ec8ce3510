package com.ellaza.wsc;

/**
 * The error a {@link Response} carries instead of a result: a code (see
 * {@link com.ellaza.wsc.exception.WSCException}) and a message.
 */
public class Error{

    /**
     * Both fields are final, so an Error never changes after it is built.
     */
    private final int mCode;

    private final String mMessage;

    public Error(int code, String message){
        mCode = code;
        mMessage = message;
    }
}
