package com.pelvalin.xmppservice.eventbus.state;

import java.util.Date;

/**
 * What every report on one feature of a device names: the device, the feature with its namespace, and when.
 * Abstract, so that no subscriber of it gets the reports of its subclasses.
 */
public abstract class FeatureReport {
    private final String jid;
    private final String namespace;
    private final String feature;
    private final Date timestamp;

    FeatureReport(String jid, String namespace, String feature, Date timestamp) {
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
