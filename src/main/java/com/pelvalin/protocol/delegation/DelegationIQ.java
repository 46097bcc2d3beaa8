/*
 * Carries a delegation IQ in DelegationData.NAMESPACE, and getData exposes what
 * DelegationIQProvider parsed.
 */
package com.pelvalin.protocol.delegation;

import org.jivesoftware.smack.packet.IQ;

public class DelegationIQ extends IQ
{
	private DelegationData data;

	public DelegationData getData()
	{
		return this.data;
	}

	public DelegationIQ(DelegationData data)
	{
		super(DelegationData.Type.DELEGATION.getType(), DelegationData.NAMESPACE);
		this.data = data;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder builder)
	{
		// from takes precedence over to. With from set, the child gets a from attribute and the
		// payload from DelegationData.toXml. Otherwise it gets a to attribute, an hc prefix bound
		// to the same namespace, and no content.
		if (this.data.getFrom() != null)
		{
			builder.attribute(DelegationExtension.ATTR_FROM, this.data.getFrom());
			builder.rightAngleBracket().append(this.data.toXml());
		}
		else
		{
			if (this.data.getTo() != null)
			{
				builder.attribute(DelegationExtension.ATTR_TO, this.data.getTo());
				builder.attribute("xmlns:hc", DelegationData.NAMESPACE);
				builder.rightAngleBracket();
			}
		}
		return builder;
	}
}
