package com.pelvalin.xmppservice.eventbus.event;

/**
 * Asks XMPPService to drop a subscriber's subscription to a device feature, or, without a feature, the device.
 */
public class Unsubscribe {
    private final String tag;
    private final String jid;
    private final String feature;

    public Unsubscribe(String tag, String jid, String namespace, String feature) {
        this.tag = tag;
        this.jid = jid;
        this.feature = feature;
    }

    public Unsubscribe(String tag, String jid) {
        this(tag, jid, null, null);
    }

    public String getTag() {
        return tag;
    }

    public String getJid() {
        return jid;
    }

    public String getFeature() {
        return feature;
    }
}
