/*
 * Holds the parsed or outgoing content of a delegate or delegation element and turns it back into
 * XML. The Type decides which fields apply: delegate uses value and period, and delegation uses
 * from, to or a nested DeviceData. Providers build it from a parser sitting on the element's start
 * tag. The IQ and extension classes then read its getters and toXml.
 */
package com.pelvalin.protocol.delegation;

import com.pelvalin.protocol.device.DeviceData;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelegationData
{
	public static final String NAMESPACE = "urn:hermess:core";

	public enum Type
	{
		DELEGATE("delegate"),
		DELEGATION("delegation");

		private String type;

		Type(String type)
		{
			this.type = type;
		}

		/**
		 * Maps an element name to its Type, and any other name yields null, which the parsing
		 * constructor turns into IllegalArgumentException.
		 */
		public static Type parse(String type)
		{
			switch (type)
			{
				case "delegate":
					return DELEGATE;
				case "delegation":
					return DELEGATION;
				default:
					return null;
			}
		}

		public String getType()
		{
			return this.type;
		}
	}

	private Type type;
	private String from;
	private String to;
	private DeviceData deviceData;
	/**
	 * The delegate value
	 */
	private boolean value;
	private String period;

	public DelegationData(XmlPullParser parser)
			throws XmlPullParserException, IOException, IllegalArgumentException
	{
		Type type = Type.parse(parser.getName());

		if (type == null)
			throw new IllegalArgumentException("Invalid name!");

		switch (type)
		{
			case DELEGATE:
				this.period = parser.getAttributeValue("", "period");
				// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
				// or different value attribute yields false.
				this.value = Boolean.parseBoolean(parser.getAttributeValue("", "value"));
				this.deviceData = null;
				this.type = Type.DELEGATE;
				break;
			case DELEGATION:
				this.from = parser.getAttributeValue("", "from");
				// Advances the parser one event so that DeviceData reads the child element's name
				// and attributes rather than the delegation tag's.
				parser.next();
				this.deviceData = new DeviceData(parser);
				this.type = Type.DELEGATION;
				break;
		}
	}

	public DelegationData(boolean value, String period)
			throws IllegalArgumentException
	{
		this.period = period;
		this.value = value;
		this.deviceData = null;
		this.type = Type.DELEGATE;
	}

	public DelegationData(String to)
	{
		this.deviceData = null;
		this.to = to;
		this.from = null;
		this.type = Type.DELEGATION;
	}

	/**
	 * from and to stay null here; DelegationIQ writes the device payload only when from is set, so
	 * it has to be supplied through setFrom.
	 */
	public DelegationData(DeviceData deviceData)
	{
		this.deviceData = deviceData;
		this.type = Type.DELEGATION;
	}

	public DeviceData getDeviceData()
	{
		return this.deviceData;
	}

	public String getFrom()
	{
		return this.from;
	}

	public String getPeriod()
	{
		return this.period;
	}

	public String getTo()
	{
		return this.to;
	}

	public Type getType()
	{
		return this.type;
	}

	public boolean getValue()
	{
		return this.value;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public CharSequence toXml()
	{
		switch (getType())
		{
			case DELEGATE:
				return new DelegateExtension(getValue(), getPeriod()).toXML();
			case DELEGATION:
				if (this.deviceData != null)
					return new DelegationExtension(this.deviceData).toXML();

				return new DelegationExtension(getTo(), getFrom()).toXML();
		}

		return null;
	}
}
