/*
 * Event-bus reports on one feature of a device, each built on FeatureReport's jid, namespace,
 * feature and timestamp. DeviceSuccess holds the value, attributes and passcode that came back,
 * and DeviceError holds what went wrong. The two are sibling subclasses, so a subscriber to one
 * type never receives the other.
 */
package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.protocol.error.Error;
import com.pelvalin.xmppservice.DeviceErrorType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What XMPPService learnt of a device feature: its state, or an error.
 */
public class Device {

    /**
     * The feature's state as the device reported it, after a read or a set.
     */
    public static class DeviceSuccess extends FeatureReport {
        private final String value;
        private final Map<String, String> attributes;
        private final String passcode;

        public DeviceSuccess(String jid, String namespace, String feature, Date timestamp, String value,
                             Map<String, String> attributes, String passcode) {
            super(jid, namespace, feature, timestamp);
            this.value = value;
            this.attributes = attributes;
            this.passcode = passcode;
        }

        public String getValue() {
            return value;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public String getPasscode() {
            return passcode;
        }
    }

    /**
     * Carries either the device's own errors or the error type XMPPService found.
     */
    public static class DeviceError extends FeatureReport {
        /**
         * Only one of errors and errorType is set by each public constructor; the other stays
         * null, so a reader checks which one it got.
         */
        private final List<Error> errors;
        /**
         * Set when the failure was found on this side rather than listed by the device.
         */
        private final DeviceErrorType errorType;

        public DeviceError(String jid, String namespace, String feature, Date timestamp, List<Error> errors) {
            this(jid, namespace, feature, timestamp, errors, null);
        }

        public DeviceError(String jid, String namespace, String feature, Date timestamp, DeviceErrorType errorType) {
            this(jid, namespace, feature, timestamp, null, errorType);
        }

        /**
         * Private, so that callers choose between the two kinds of error through the public
         * constructors and never set both.
         */
        private DeviceError(String jid, String namespace, String feature, Date timestamp, List<Error> errors,
                            DeviceErrorType errorType) {
            super(jid, namespace, feature, timestamp);
            this.errors = errors;
            this.errorType = errorType;
        }

        public List<Error> getErrors() {
            return errors;
        }

        public DeviceErrorType getErrorType() {
            return errorType;
        }
    }
}
