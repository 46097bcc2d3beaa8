/*
 * Holds one time element: its name and namespace, a TimeState and an optional Timestamp value. It
 * is filled from the parser's current element, from a name and namespace pair, or left empty and
 * completed through the setters. TimeExtension and TimeIQ read its state and value back to write
 * them as attributes.
 */
package com.pelvalin.protocol.time;

import com.pelvalin.protocol.timestamp.Timestamp;

import org.xmlpull.v1.XmlPullParser;

/*
 * @brief Time element.
 */
public class TimeData {
    /*
     * @brief Time state.
     */
    public enum TimeState {
        NONE("none"),
        SYS("sys"),
        NTP("ntp"),
        UNKNOWN("unknown");

        private final String state;

        private TimeState(String state) {
            this.state = state;
        }

        /*
         * @brief Get state.
         * @param state String representation.
         * @return Enum state.
         */
        public static TimeState getState(String state) {
            // Null and any unlisted or differently cased text, such as "NTP", both map to UNKNOWN,
            // so this method never returns null.
            if (state == null) return UNKNOWN;
            else {
                switch (state) {
                    case "none":
                        return NONE;
                    case "sys":
                        return SYS;
                    case "ntp":
                        return NTP;
                    default:
                        return UNKNOWN;
                }
            }
        }

        @Override
        public String toString() {
            return this.state;
        }
    }

    public static final String NAMESPACE = "urn:hermess:time";
    public static final String FEATURE = "time";

    public static final String KEY_STATE = "state";
    public static final String KEY_VALUE = "value";

    private String name;
    private String namespace;
    private TimeState state;
    private Timestamp value;

    public TimeData() {

    }

    TimeData(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    /**
     * Name, namespace and attributes are all read from the parser's current event, so the parser
     * is expected to sit on the element's start tag.
     */
    TimeData(XmlPullParser parser) {
        this.name = parser.getName();
        this.namespace = parser.getNamespace();

        this.state = TimeState.getState(parser.getAttributeValue(null, KEY_STATE));

        // Timestamp throws IllegalArgumentException for text it cannot parse, and that exception
        // propagates out of this constructor. The text "live" is accepted and stored as
        // Long.MAX_VALUE.
        if (parser.getAttributeValue(null, KEY_VALUE) != null) {
            this.value = new Timestamp(parser.getAttributeValue(null, KEY_VALUE));
        }
    }

    public TimeState getState() {return this.state;}

    public Timestamp getValue() {return this.value;}

    public void setState(TimeState state) {this.state = state;}

    public void setValue(Timestamp value) {this.value = value;};

    public String getNamespace() {return this.namespace;}
}
