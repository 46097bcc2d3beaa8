/*
 * Builds a MicrophoneExtension from a microphone element's attributes; child content is not read.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class MicrophoneExtensionProvider extends ExtensionElementProvider<MicrophoneExtension> {

    @Override
    public MicrophoneExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new MicrophoneExtension(new MicrophoneData(parser));
    }
}
