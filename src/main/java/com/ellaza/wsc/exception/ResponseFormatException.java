/*
 * Signals a badly formed response by carrying a negative error code. Every constructor passes its
 * code to WSCException, whose constructors call the setCode override below, so any non-negative
 * code fails during construction.
 */
package com.ellaza.wsc.exception;

public class ResponseFormatException extends WSCException {

    private static final long serialVersionUID = 1L;

    public ResponseFormatException() {
        // Defaults to -1, the only negative code constant the base class defines.
        super(WSCException.RESPONSE_FORMAT_ERROR_CODE);
    }

    public ResponseFormatException(Exception exception) {
        super(WSCException.RESPONSE_FORMAT_ERROR_CODE, exception);
    }

    public ResponseFormatException(int code) {
        super(code);
    }

    public ResponseFormatException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    @Override
    protected void setCode(int code) {
        // Zero and positive codes are refused, so new ResponseFormatException(1) throws
        // IllegalArgumentException from inside the base constructor.
        if (code >= 0) {
            throw new IllegalArgumentException();
        }

        super.setCode(code);
    }
}
