/*
 * Wraps a MicrophoneData in a Smack IQ whose child element is microphone, in the same namespace as
 * the camera.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.packet.IQ;

/**
 * Microphone request (get) and reply (with the binary id).
 */
public class MicrophoneIQ extends IQ {

    private final MicrophoneData data;

    public MicrophoneIQ() {
        this(new MicrophoneData());
    }

    public MicrophoneIQ(MicrophoneData data) {
        super(MicrophoneData.ELEMENT_NAME, MicrophoneData.NAMESPACE);
        this.data = data;
    }

    public MicrophoneData getData() {
        return data;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        data.writeAttributes(xml);
        // Makes the microphone child an empty element; the only content is the optional bid
        // attribute.
        xml.setEmptyElement();
        return xml;
    }
}
