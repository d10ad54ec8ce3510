package com.obdalia.gasvisor.util;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

import java.io.IOException;

/**
 * Treats every status as a normal response, so RestTemplate returns 4xx/5xx bodies instead of
 * throwing, and callers decide by getStatusCode().
 */
public class RestResponseErrorHandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Returning false means RestTemplate never calls handleError and hands back every response
        // as it is, whatever its status.
        return false;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
    }
}
