/*
 * Parses a time IQ either as a pubsub items element holding several time entries or as a single
 * time element. For items, every start tag met before the closing items tag becomes one TimeData
 * in a list. Otherwise the current element becomes the only TimeData.
 */
package com.pelvalin.protocol.time;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.xmlpull.v1.XmlPullParser;

/*
 * @brief Time IQ provider.
 */
public class TimeIQProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        if (parser.getName().equals(PubSubElementType.ITEMS.getElementName())) {
            ArrayList<TimeData> dataList = new ArrayList<>();

            // Steps past the items start tag so that it is not itself read as a TimeData.
            parser.next();
            while(true) {
                int eventType = parser.getEventType();

                if (eventType == XmlPullParser.END_DOCUMENT) break;
                if (eventType == XmlPullParser.START_TAG) {
                    dataList.add(new TimeData(parser));
                }

                // The end of items is tested on the event just read, before the parser moves on.
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(PubSubElementType.ITEMS.getElementName()))
                    break;
                parser.next();
            }
            return new TimeIQ(dataList);
        } else {
            return new TimeIQ(new TimeData(parser));
        }
    }

}
