package com.pelvalin.xmppservice.eventbus.event;

import java.util.List;
import java.util.Map;

/**
 * Requests on a device's features that XMPPService carries out.
 */
public class Device {

    /**
     * Reads one feature.
     */
    public static class DeviceGet {
        private final String jid;
        private final String namespace;
        private final String feature;

        public DeviceGet(String jid, String namespace, String feature) {
            this.jid = jid;
            this.namespace = namespace;
            this.feature = feature;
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

        /**
         * Several features at once; a DeviceGet names one, so this is null.
         */
        public List<String> getFeatures() {
            return null;
        }
    }

    /**
     * Sets one feature to a value and attributes, with a passcode where the device asks for one.
     */
    public static class DeviceSet {
        private final String jid;
        private final String namespace;
        private final String feature;
        private final Map<String, String> attributes;
        private final String passcode;
        private final String value;

        public DeviceSet(String jid, String namespace, String feature, Map<String, String> attributes,
                         String passcode, String value) {
            this.jid = jid;
            this.namespace = namespace;
            this.feature = feature;
            this.attributes = attributes;
            this.passcode = passcode;
            this.value = value;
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

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public String getPasscode() {
            return passcode;
        }

        public String getValue() {
            return value;
        }
    }
}
