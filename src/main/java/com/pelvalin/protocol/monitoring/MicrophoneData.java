package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A microphone of a monitoring device: the binary that carries its stream.
 */
public class MicrophoneData {

    public static final String NAMESPACE = CameraData.NAMESPACE;
    public static final String ELEMENT_NAME = "microphone";

    public static final String KEY_BID = "bid";

    private String bid;

    public MicrophoneData() {
    }

    /**
     * Reads the attributes of the microphone start tag the parser stands on.
     */
    public MicrophoneData(XmlPullParser parser) {
        this.bid = parser.getAttributeValue("", KEY_BID);
    }

    void writeAttributes(XmlStringBuilder xml) {
        xml.optAttribute(KEY_BID, bid);
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }
}
