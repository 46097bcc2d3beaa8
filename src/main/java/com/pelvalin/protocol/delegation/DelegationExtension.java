/*
 * Represents a delegation element in DelegationData.NAMESPACE that holds either to and from
 * addresses or a DeviceData payload. toXML writes only the payload, as the device element built by
 * DeviceExtension. to and from reach the XML as attributes written by DelegationIQ.
 */
package com.pelvalin.protocol.delegation;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceExtension;

import org.jivesoftware.smack.packet.ExtensionElement;

public class DelegationExtension implements ExtensionElement
{
	public static final String ATTR_FROM = "from";
	public static final String ATTR_TO = "to";

	private final String to;
	private final String from;
	private final DeviceData deviceData;

	public DelegationExtension(String to, String from)
			throws IllegalArgumentException
	{
		this.to = to;
		this.from = from;
		this.deviceData = null;
	}

	/**
	 * Copies only to and from; a DeviceData held by the given data is not kept.
	 */
	public DelegationExtension(DelegationData delegationData)
			throws IllegalArgumentException
	{
		this(delegationData.getTo(), delegationData.getFrom());
	}

	public DelegationExtension(DeviceData deviceData)
	{
		this.deviceData = deviceData;
		this.to = null;
		this.from = null;
	}

	@Override
	public String getElementName()
	{
		return DelegationData.Type.DELEGATION.getType();
	}

	@Override
	public CharSequence toXML()
	{
		return new DeviceExtension(this.deviceData).toXML();
	}

	@Override
	public String getNamespace()
	{
		return DelegationData.NAMESPACE;
	}
}
