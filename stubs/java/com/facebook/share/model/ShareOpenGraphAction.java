// Stand-in for the Facebook SDK 4.x Open Graph action (the SDK is not served): its properties (the
// type is not kept: nothing is posted).
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public final class ShareOpenGraphAction {

    private final Map<String, Object> properties;

    private ShareOpenGraphAction(Builder builder) {
        properties = new HashMap<>(builder.properties);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public static final class Builder {

        private final Map<String, Object> properties = new HashMap<>();

        public Builder setActionType(String actionType) {
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            properties.put(key, value);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
