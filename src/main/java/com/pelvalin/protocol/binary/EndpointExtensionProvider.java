/*
 * Smack calls parse on a registered endpoint extension; EndpointData reads through the endpoint
 * closing tag, and initialDepth goes unused.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class EndpointExtensionProvider
        extends ExtensionElementProvider<EndpointExtension>
{
    @Override
    public EndpointExtension parse(XmlPullParser parser, int initialDepth)
            throws Exception
    {
        return new EndpointExtension(new EndpointData(parser));
    }
}
