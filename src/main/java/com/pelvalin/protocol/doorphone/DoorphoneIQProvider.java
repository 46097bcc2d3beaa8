/*
 * Parses a doorphone element into a DoorphoneIQ from the attributes of the parser's current start
 * tag. The state must match one enum text exactly, or parsing fails.
 */
package com.pelvalin.protocol.doorphone;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoorphoneIQProvider extends IQProvider<DoorphoneIQ> {

  /**
   * Stanza's extension parser.
   *
   * @param parser current xml parser
   * @return doorphone IQ
   */
  @Override
  public DoorphoneIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

    // get an attribute
    DoorphoneIQ.State state;

    // An empty namespace selects unprefixed attributes, and an absent attribute yields null.
    String stateString = parser.getAttributeValue("", "state");

    // Matching is case-sensitive, so Ringing or a missing state attribute falls through to the
    // throw.
    if (DoorphoneIQ.State.RINGING.toString().equals(stateString)) {
      state = DoorphoneIQ.State.RINGING;
    } else if (DoorphoneIQ.State.ACKNOWLEDGE.toString().equals(stateString)) {
      state = DoorphoneIQ.State.ACKNOWLEDGE;
    } else if (DoorphoneIQ.State.ACKNOWLEDGED.toString().equals(stateString)) {
      state = DoorphoneIQ.State.ACKNOWLEDGED;
    } else {
      // This is an IllegalArgumentException rather than a parser exception, and it propagates to
      // the caller of parse.
      throw new IllegalArgumentException("Unsupported state");
    }

    // A missing id, camera, switch or title passes through as null and is left out if the IQ is
    // serialized again.
    return new DoorphoneIQ(
        parser.getAttributeValue("", "id"),
        parser.getAttributeValue("", "camera"),
        parser.getAttributeValue("", "switch"),
        parser.getAttributeValue("", "title"),
        state
    );
  }
}
