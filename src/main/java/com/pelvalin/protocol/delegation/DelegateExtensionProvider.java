/*
 * Builds a DelegateExtension from the start tag the parser is on: DelegationData reads its value
 * and period attributes, and an element named neither delegate nor delegation raises
 * IllegalArgumentException.
 */
package com.pelvalin.protocol.delegation;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelegateExtensionProvider
		extends ExtensionElementProvider<DelegateExtension>
{
	@Override
	public DelegateExtension parse(XmlPullParser parser, int i)
			throws XmlPullParserException, IOException, SmackException
	{
		return new DelegateExtension(new DelegationData(parser));
	}
}
