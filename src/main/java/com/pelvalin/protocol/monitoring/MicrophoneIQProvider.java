/*
 * Builds a MicrophoneIQ from the microphone start tag's attributes; nested content is ignored.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MicrophoneIQProvider extends IQProvider<MicrophoneIQ> {

    @Override
    public MicrophoneIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new MicrophoneIQ(new MicrophoneData(parser));
    }
}
