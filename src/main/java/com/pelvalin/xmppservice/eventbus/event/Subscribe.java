/*
 * A request posted on the event bus to subscribe to one feature of the device named by jid, in the
 * given namespace. Its four values are fixed by the constructor.
 */
package com.pelvalin.xmppservice.eventbus.event;

/**
 * Asks XMPPService to subscribe to a device feature; the tag names the subscriber.
 */
public class Subscribe {
    /**
     * Goes with the request so that whoever answers it can keep one subscriber apart from another
     * on the same feature.
     */
    private final String tag;
    private final String jid;
    private final String namespace;
    private final String feature;

    public Subscribe(String tag, String jid, String namespace, String feature) {
        this.tag = tag;
        this.jid = jid;
        this.namespace = namespace;
        this.feature = feature;
    }

    public String getTag() {
        return tag;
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
}
