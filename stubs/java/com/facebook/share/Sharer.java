// Stand-in for the Facebook SDK 4.x sharer types (the SDK is not served).
package com.facebook.share;

public interface Sharer {

    class Result {

        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
