package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A camera of a monitoring device: the quality asked for, the binary that carries its stream and the
 * device node that pans, tilts and zooms it.
 */
public class CameraData {

    public static final String NAMESPACE = "urn:hermess:monitoring";
    public static final String ELEMENT_NAME = "camera";

    public static final String KEY_QUALITY = "quality";
    public static final String KEY_BID = "bid";
    public static final String KEY_CONTROL = "control";

    public enum Quality {
        HIGH("high"),
        LOW("low");

        private final String quality;

        Quality(String quality) {
            this.quality = quality;
        }

        @Override
        public String toString() {
            return quality;
        }

        /**
         * Returns null for a missing or unknown value.
         */
        public static Quality parse(String quality) {
            for (Quality value : values()) {
                if (value.quality.equals(quality)) {
                    return value;
                }
            }
            return null;
        }
    }

    private Quality quality;
    private String bid;
    private String controlNode;

    public CameraData() {
    }

    /**
     * Reads the attributes of the camera start tag the parser stands on.
     */
    public CameraData(XmlPullParser parser) {
        this.quality = Quality.parse(parser.getAttributeValue("", KEY_QUALITY));
        this.bid = parser.getAttributeValue("", KEY_BID);
        this.controlNode = parser.getAttributeValue("", KEY_CONTROL);
    }

    /**
     * Writes the attributes that are set; the caller closes the start tag.
     */
    void writeAttributes(XmlStringBuilder xml) {
        if (quality != null) {
            xml.attribute(KEY_QUALITY, quality.toString());
        }
        xml.optAttribute(KEY_BID, bid);
        xml.optAttribute(KEY_CONTROL, controlNode);
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getControlNode() {
        return controlNode;
    }

    public void setControlNode(String controlNode) {
        this.controlNode = controlNode;
    }
}
