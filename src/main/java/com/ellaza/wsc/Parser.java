package com.ellaza.wsc;

import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;

import java.io.InputStream;

/**
 * Parse {@link Response} content.
 * <br>
 * Users implement {@link Parser} and pass it to {@link Request#execute(Parser)} or {@link Request#executeAsync(Parser, AsyncResponseCallback)}
 *
 * @param <Result>
 */
public interface Parser<Result>{

    /**
     * The stream is closed by the caller after this returns, so the parser must not keep it open
     * for later use.
     */
    Result parse(InputStream content) throws TransferException, ResponseFormatException;

}
