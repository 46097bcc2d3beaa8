/*
 * Parses a delegation IQ child: DelegationData reads the from attribute, steps one event forward
 * and builds DeviceData from the nested element, and DelegationIQ then wraps the result.
 */
package com.pelvalin.protocol.delegation;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelegationIQProvider extends IQProvider<DelegationIQ>
{
	@Override
	public DelegationIQ parse(XmlPullParser parser, int i)
			throws XmlPullParserException, IOException, SmackException
	{
		return new DelegationIQ(new DelegationData(parser));
	}
}
