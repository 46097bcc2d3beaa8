/*
 * Builds a NotificationIQ from the attributes of the parser's current element, reading each with
 * the empty namespace. Missing attributes arrive as null. State or priority text that matches no
 * constant also becomes null, so the resulting IQ simply omits those fields.
 */
package com.pelvalin.protocol.notification;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationIQProvider extends IQProvider<NotificationIQ> {

    @Override
    public NotificationIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException {
        return new NotificationIQ(
                parser.getAttributeValue("", NotificationIQ.ATTR_ID),
                parser.getAttributeValue("", NotificationIQ.ATTR_TITLE),
                parser.getAttributeValue("", NotificationIQ.ATTR_TIMESTAMP),
                NotificationIQ.State.parseState(parser.getAttributeValue("", NotificationIQ.ATTR_STATE)),
                parser.getAttributeValue("", NotificationIQ.ATTR_URL),
                NotificationIQ.Priority.parsePriority(parser.getAttributeValue("", NotificationIQ.ATTR_PRIORITY))
        );
    }

}
