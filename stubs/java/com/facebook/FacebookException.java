// Stand-in for the Facebook SDK 4.x error type (the SDK is not served).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
