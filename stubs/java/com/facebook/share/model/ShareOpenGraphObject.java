// Stand-in for the Facebook SDK 4.x Open Graph object (the SDK is not served): nothing is posted, so
// its properties are not kept.
package com.facebook.share.model;

public final class ShareOpenGraphObject {

    private ShareOpenGraphObject() {
    }

    public static final class Builder {

        public Builder putString(String key, String value) {
            return this;
        }

        public Builder putDouble(String key, double value) {
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject();
        }
    }
}
