/*
 * Checked base exception whose integer code sorts failures by sign: negative for response format
 * errors, zero for unknown, positive for transfer errors.
 */
package com.ellaza.wsc.exception;

public class WSCException extends Exception {

    public static final int RESPONSE_FORMAT_ERROR_CODE = -1;

    public static final int UNKNOWN_ERROR_CODE = 0;

    public static final int TRANSFER_ERROR_CODE = 1;

    private static final long serialVersionUID = 1L;

    private int mCode;

    /**
     * The constructors are package-private, so only classes in this package can create or subclass
     * this exception.
     */
    WSCException() {
        setCode(UNKNOWN_ERROR_CODE);
    }

    WSCException(int code, Exception exception) {
        super(exception);

        setCode(code);
    }

    WSCException(int code) {
        setCode(code);
    }

    WSCException(int code, String detailMessage) {
        super(detailMessage);

        setCode(code);
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Each constructor calls this method, so a subclass override can validate the code, though it
     * runs before that subclass's own fields are set.
     */
    protected void setCode(int code) {
        mCode = code;
    }
}
