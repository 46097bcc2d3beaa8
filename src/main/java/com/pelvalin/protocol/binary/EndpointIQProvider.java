/*
 * Smack hands over the parser inside the IQ child; EndpointData reads through the endpoint closing
 * tag, ignoring initialDepth.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EndpointIQProvider
        extends IQProvider<EndpointIQ>
{

    @Override
    public EndpointIQ parse(XmlPullParser parser, int initialDepth)
            throws Exception
    {
        return new EndpointIQ(new EndpointData(parser));
    }
}
