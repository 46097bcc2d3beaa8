/*
 * Lets Smack carry a CameraData as an empty camera element, with its attributes, inside a pubsub
 * item.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Camera element as the payload of a pubsub event item.
 */
public class CameraExtension implements ExtensionElement {

    private final CameraData data;

    public CameraExtension(CameraData data) {
        this.data = data;
    }

    public CameraData getData() {
        return data;
    }

    @Override
    public String getElementName() {
        return CameraData.ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return CameraData.NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        data.writeAttributes(xml);
        // The camera element has no children, so the tag closes as soon as the attributes are
        // written.
        xml.closeEmptyElement();
        return xml;
    }
}
