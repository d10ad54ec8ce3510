// Stand-in for the Facebook SDK 4.x sharer types (the SDK is not served).
package com.facebook.share;

public interface Sharer {

    class Result {

        Result() {
        }
    }
}
