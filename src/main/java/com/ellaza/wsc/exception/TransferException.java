/*
 * Signals a failed transfer by carrying a positive error code, which the setCode override enforces
 * while the base constructor runs.
 */
package com.ellaza.wsc.exception;

public class TransferException extends WSCException {

    private static final long serialVersionUID = 1L;

    public TransferException() {
        super(WSCException.TRANSFER_ERROR_CODE);
    }

    public TransferException(Exception exception) {
        super(WSCException.TRANSFER_ERROR_CODE, exception);
    }

    public TransferException(int code) {
        super(code);
    }

    public TransferException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    @Override
    protected void setCode(int code) {
        // Only codes of 1 or more pass, so 0 and -1 throw IllegalArgumentException and stay with
        // the other exception kinds.
        if (code <= 0) {
            throw new IllegalArgumentException();
        }

        super.setCode(code);
    }
}
