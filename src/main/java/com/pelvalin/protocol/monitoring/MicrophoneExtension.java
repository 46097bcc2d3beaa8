/*
 * Lets Smack carry a MicrophoneData as an empty microphone element, with its bid attribute, inside
 * a pubsub item.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Microphone element as the payload of a pubsub event item.
 */
public class MicrophoneExtension implements ExtensionElement {

    private final MicrophoneData data;

    public MicrophoneExtension(MicrophoneData data) {
        this.data = data;
    }

    public MicrophoneData getData() {
        return data;
    }

    @Override
    public String getElementName() {
        return MicrophoneData.ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return MicrophoneData.NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        data.writeAttributes(xml);
        // The microphone element has no children, so the tag closes right after its attribute.
        xml.closeEmptyElement();
        return xml;
    }
}
