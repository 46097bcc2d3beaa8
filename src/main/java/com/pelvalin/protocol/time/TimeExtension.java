/*
 * Wraps a TimeData as a pubsub item and serializes it as an empty element. Its value and state
 * attributes are written only when set, so with no data the element carries neither.
 */
package com.pelvalin.protocol.time;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.Item;

public class TimeExtension extends Item {

    private TimeData data;

    public TimeExtension(TimeData data) {
        this.data = data;
    }

    public TimeData getData() {
        return this.data;
    }

    @Override
    public String toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        if (this.data != null) {
            if (this.data.getValue() != null) {
                buf.attribute(TimeData.KEY_VALUE, data.getValue().toString());
            }
            if (this.data.getState() != null) {
                buf.attribute(TimeData.KEY_STATE, data.getState());
            }
        }
        buf.closeEmptyElement();
        return buf.toString();
    }
}
