// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served): a push message,
// built from a data map with RemoteMessage.Builder.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String from;
        private final Map<String, String> data = new LinkedHashMap<>();

        /** @param from the sender, e.g. "/topics/de" for a message to a topic */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, data);
        }
    }
}
