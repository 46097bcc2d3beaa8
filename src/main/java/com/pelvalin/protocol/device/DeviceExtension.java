/*
 * Serializes a DeviceData as one empty XML element named after its feature and placed in its
 * namespace, and exposes the wrapped data to pubsub code as an Item. DeviceExtensionProvider and
 * DelegationExtension create it around an existing DeviceData.
 */
package com.pelvalin.protocol.device;

import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.Item;

public class DeviceExtension extends Item
{
	private DeviceData data;

	public DeviceExtension(String feature, String namespace)
	{
		this.data = new DeviceData(feature, namespace);
	}

	public DeviceExtension(String feature, String namespace,
			String value, Map<String, String> attributes,
			String timestamp)
	{
		this.data = new DeviceData(feature, namespace, value, attributes, timestamp);
	}

	public DeviceExtension(DeviceData data)
	{
		this.data = data;
	}

	public String getValue()
	{
		return this.data.getValue();
	}

	public Date getTimestamp()
	{
		return this.data.getTimestamp();
	}

	public DeviceData getData()
	{
		return this.data;
	}

	public void setData(DeviceData data)
	{
		this.data = data;
	}

	@Override
	public String getElementName()
	{
		return this.data.getFeature();
	}

	@Override
	public String toXML()
	{
		// XmlStringBuilder(this) opens the element using getElementName and getNamespace, so the
		// feature and namespace must be set before this call.
		XmlStringBuilder xml = new XmlStringBuilder(this);

		if (this.data != null)
		{
			if (this.data.getValue() != null)
			{
				xml.attribute(DeviceData.KEY_FEATURE_VALUE, this.data.getValue());
			}

			if (getTimestamp() != null)
			{
				xml.attribute(DeviceData.KEY_FEATURE_TIMESTAMP,
						DeviceData.convertTimestamp(getTimestamp()));
			}

			// Map entries follow value and timestamp in HashMap iteration order, which is
			// unspecified. Example: feature "switch" with value "on" and no timestamp gives
			// <switch xmlns='urn:hermess:device' value='on'/>.
			if (this.data.getAttributes() != null)
			{
				for (String key : this.data.getAttributes().keySet())
					xml.attribute(key, this.data.getAttributes().get(key));
			}
		}

		xml.closeEmptyElement();
		return xml.toString();
	}

	@Override
	public String getNamespace()
	{
		return this.data.getNamespace();
	}
}
