package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.packet.IQ;

/**
 * Camera request (get, with the quality asked for) and reply (with the binary id and control node).
 */
public class CameraIQ extends IQ {

    private final CameraData data;

    public CameraIQ() {
        this(new CameraData());
    }

    public CameraIQ(CameraData data) {
        super(CameraData.ELEMENT_NAME, CameraData.NAMESPACE);
        this.data = data;
    }

    public CameraData getData() {
        return data;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        data.writeAttributes(xml);
        xml.setEmptyElement();
        return xml;
    }
}
