/*
 * Turns the element the parser currently points at into a TimeExtension by reading it as a single
 * TimeData.
 */
package com.pelvalin.protocol.time;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class TimeExtensionProvider extends ExtensionElementProvider<TimeExtension> {
    @Override
    public TimeExtension parse(XmlPullParser parser, int initialCatDepth) throws Exception {
        return new TimeExtension(new TimeData(parser));
    }
}
