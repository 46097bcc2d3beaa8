/*
 * Turns a history element into a HistoryIQ. The attributes are read first, while the parser still
 * stands on the history start tag. Then it walks forward, tracking the id of the latest event
 * start tag and pairing it with each element one level deeper. It stops at the matching end tag or
 * at the end of the document.
 */
package com.pelvalin.protocol.history;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.timestamp.Timestamp;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HistoryIQProvider extends IQProvider<HistoryIQ> {

    /**
     * Reads the history attributes, then each event with the feature element inside it, until the closing history
     * tag.
     */
    @Override
    public HistoryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        HistoryIQ iq = new HistoryIQ();
        iq.setId(parser.getAttributeValue("", "id"));
        String begin = parser.getAttributeValue("", "begin");
        iq.setBegin(begin != null ? new Timestamp(begin) : null);
        String end = parser.getAttributeValue("", "end");
        iq.setEnd(end != null ? new Timestamp(end) : null);
        iq.setOffset(parseInteger(parser.getAttributeValue("", "offset")));
        iq.setCount(parseInteger(parser.getAttributeValue("", "count")));
        iq.setOrder(HistoryIQ.Order.parse(parser.getAttributeValue("", "order")));
        iq.setCriteria(parser.getAttributeValue("", "criteria"));
        iq.setTotal(parseInteger(parser.getAttributeValue("", "total")));

        String eventId = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // In history, event, feature, the history tag is at initialDepth, event at +1 and
                // the feature at +2, which DeviceData reads.
                if (parser.getDepth() == initialDepth + 1 && HistoryIQ.ELEMENT_EVENT.equals(parser.getName())) {
                    eventId = parser.getAttributeValue("", "id");
                } else if (parser.getDepth() == initialDepth + 2) {
                    // A feature outside any event would pair with the last event id seen, or null
                    // if none was seen yet.
                    iq.getEvents().add(new HistoryIQ.Event(eventId, new DeviceData(parser)));
                }
            } else if ((eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)
                    || eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return iq;
    }

    private static Integer parseInteger(String value) {
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, and
        // that exception ends the parse.
        return value != null ? Integer.valueOf(value) : null;
    }
}
