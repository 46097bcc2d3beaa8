/*
 * Turns the start tag the parser is on into a DeviceExtension by letting DeviceData read the
 * feature name, the namespace and the attributes for that feature.
 */
package com.pelvalin.protocol.device;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceExtensionProvider
		extends ExtensionElementProvider<DeviceExtension>
{
	@Override
	public DeviceExtension parse(XmlPullParser parser, int i)
			throws XmlPullParserException, IOException, SmackException
	{
		return new DeviceExtension(new DeviceData(parser));
	}
}
