// Stand-in for the Facebook SDK 4.x Open Graph object (the SDK is not served): a set of properties.
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public final class ShareOpenGraphObject {

    private final Map<String, Object> properties;

    private ShareOpenGraphObject(Builder builder) {
        properties = new HashMap<>(builder.properties);
    }

    public static final class Builder {

        private final Map<String, Object> properties = new HashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder putDouble(String key, double value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
