package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.xmppservice.DeviceErrorType;

import java.util.Date;

/**
 * The outcome of a Subscribe request.
 */
public class Subscription {

    public static class SubscriptionSuccess extends FeatureReport {

        public SubscriptionSuccess(String jid, String namespace, String feature, Date timestamp) {
            super(jid, namespace, feature, timestamp);
        }
    }

    /**
     * Not a SubscriptionSuccess: EventBus would hand it to that type's subscribers too.
     */
    public static class SubscriptionFailed extends FeatureReport {
        private final DeviceErrorType error;

        public SubscriptionFailed(String jid, String namespace, String feature, Date timestamp,
                                  DeviceErrorType error) {
            super(jid, namespace, feature, timestamp);
            this.error = error;
        }

        public DeviceErrorType getError() {
            return error;
        }
    }
}
