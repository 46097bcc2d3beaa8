/*
 * Sends delegate data as an IQ whose child element is delegate in DelegationData.NAMESPACE.
 */
package com.pelvalin.protocol.delegation;

import org.jivesoftware.smack.packet.IQ;

public class DelegateIQ extends IQ
{
	private DelegationData data;

	public DelegateIQ(DelegationData data)
	{
		super(DelegationData.Type.DELEGATE.getType(), DelegationData.NAMESPACE);
		this.data = data;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder builder)
	{
		// The appended fragment adds the attributes and the '>' that closes the child's start tag.
		builder.append(data.toXml());
		return builder;
	}
}
