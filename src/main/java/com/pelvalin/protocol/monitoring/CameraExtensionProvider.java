/*
 * Reads a camera element from a pubsub item into a CameraExtension, from the start tag's
 * attributes only.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class CameraExtensionProvider extends ExtensionElementProvider<CameraExtension> {

    @Override
    public CameraExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new CameraExtension(new CameraData(parser));
    }
}
