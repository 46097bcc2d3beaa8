/*
 * Builds a DelegationExtension from the current start tag through DelegationData, keeping only to
 * and from. Parsing sets just from, and the device payload it reads is dropped.
 */
package com.pelvalin.protocol.delegation;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelegationExtensionProvider
		extends ExtensionElementProvider<DelegationExtension>
{
	@Override
	public DelegationExtension parse(XmlPullParser parser, int i)
			throws XmlPullParserException, IOException, SmackException
	{
		return new DelegationExtension(new DelegationData(parser));
	}
}
