package com.pelvalin.protocol.device;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Device provider for PubSub
 */
public class DeviceIQProvider extends IQProvider<DeviceIQ> {

  /**
   * Stanza's extension parser
   * @param parser xml parser
   * @return device IQ
   * @throws XmlPullParserException problem with parsing the xml
   * @throws IOException problem with the communication protocol
   */

  @Override
  public DeviceIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

    // An items element yields one DeviceData per child start tag. Any other element is read as a
    // single DeviceData.
    if (parser.getName().equals(PubSubElementType.ITEMS.getElementName())) {

      ArrayList<DeviceData> list = new ArrayList<>();

      // advance past the items start tag
      parser.next();

      int eventType;
      DeviceData data;

      // loop until the end of the items element or the document's end
      do {
        eventType = parser.getEventType();

        switch (eventType) {
          case XmlPullParser.START_TAG:
            data = new DeviceData(parser);
            list.add(data);
            break;

          case XmlPullParser.END_TAG:
          case XmlPullParser.TEXT:
          default:
            break;
        }

        // Stop advancing once the document end or the items end tag is reached; the loop exits on that event.
        if (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals(PubSubElementType.ITEMS.getElementName()))) {
          parser.next();
        }
      } while (parser.getEventType() != XmlPullParser.END_DOCUMENT && !(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(PubSubElementType.ITEMS.getElementName())));

      // An items element with no child start tags gives an empty list here.
      return new DeviceIQ(list);
    }
    return new DeviceIQ(new DeviceData(parser));
  }
}
