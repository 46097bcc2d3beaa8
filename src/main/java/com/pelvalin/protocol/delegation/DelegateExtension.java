/*
 * Carries a delegate flag and an optional period in DelegationData.NAMESPACE as a pubsub item.
 * toXML emits only an attribute fragment ending in '>', and DelegationData.toXml builds instances
 * of this class to produce it. DelegateIQ appends that fragment to its half-open child element.
 */
package com.pelvalin.protocol.delegation;

import org.jivesoftware.smackx.pubsub.Item;

public class DelegateExtension extends Item
{
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_PERIOD = "period";

	private final boolean value;
	private final String period;

	public DelegateExtension(boolean value, String period)
			throws IllegalArgumentException
	{
		this.value = value;
		this.period = period;
	}

	public DelegateExtension(boolean value)
			throws IllegalArgumentException
	{
		this.value = value;
		this.period = null;
	}

	public DelegateExtension(DelegationData delegateData)
			throws IllegalArgumentException
	{
		this(delegateData.getValue(), delegateData.getPeriod());
	}

	@Override
	public String getElementName()
	{
		return DelegationData.Type.DELEGATE.getType();
	}

	public String getPeriod()
	{
		return this.period;
	}

	public boolean isValue()
	{
		return this.value;
	}

	@Override
	public String toXML()
	{
		// Example: value true with period "2h" gives " value='true' period='2h'>", and a null
		// period leaves the period attribute out. The leading space and the closing '>' let the
		// fragment follow an element name directly.
		String result = " value='" + this.value + "'";
		if (this.period != null)
			result += " period='" + escapeAttribute(this.period) + "'";
		result += ">";
		return result;
	}

	/**
	 * Replaces the five XML-special characters with entities, so "a<b" becomes "a&lt;b", and
	 * passes every other character through.
	 */
	private static String escapeAttribute(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String getNamespace()
	{
		return DelegationData.NAMESPACE;
	}
}
