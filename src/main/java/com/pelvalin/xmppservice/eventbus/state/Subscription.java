package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.xmppservice.DeviceErrorType;

import java.util.Date;

/**
 * The outcome of a Subscribe request.
 */
public class Subscription {

    public static class SubscriptionSuccess {
        private final String jid;
        private final String namespace;
        private final String feature;
        private final Date timestamp;

        public SubscriptionSuccess(String jid, String namespace, String feature, Date timestamp) {
            this.jid = jid;
            this.namespace = namespace;
            this.feature = feature;
            this.timestamp = timestamp;
        }

        public String getJid() {
            return jid;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getFeature() {
            return feature;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Not a SubscriptionSuccess: EventBus would hand it to that type's subscribers too.
     */
    public static class SubscriptionFailed {
        private final String jid;
        private final String namespace;
        private final String feature;
        private final Date timestamp;
        private final DeviceErrorType error;

        public SubscriptionFailed(String jid, String namespace, String feature, Date timestamp,
                                  DeviceErrorType error) {
            this.jid = jid;
            this.namespace = namespace;
            this.feature = feature;
            this.timestamp = timestamp;
            this.error = error;
        }

        public String getJid() {
            return jid;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getFeature() {
            return feature;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public DeviceErrorType getError() {
            return error;
        }
    }
}
