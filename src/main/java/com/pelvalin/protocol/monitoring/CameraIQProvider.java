/*
 * Reads a camera IQ child into a CameraIQ using only the start tag's attributes.
 */
package com.pelvalin.protocol.monitoring;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CameraIQProvider extends IQProvider<CameraIQ> {

    @Override
    public CameraIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new CameraIQ(new CameraData(parser));
    }
}
