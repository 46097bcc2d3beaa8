/*
 * Carries an EndpointData as the child element of an IQ stanza. The IQ base class opens that child
 * from the name and namespace given to super; getIQChildElementBuilder adds the same attributes
 * and range and transport children as EndpointExtension, and the base class closes the element.
 * EndpointIQProvider builds instances from parsed XML.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.packet.IQ;

public class EndpointIQ
        extends IQ
{
    private EndpointData data;

    /**
     * The data keeps the default endpoint namespace and element name whatever is passed here; only
     * the IQ's own child element uses these arguments.
     */
    public EndpointIQ(String element, String namespace)
    {
        super(element, namespace);
        this.data = new EndpointData();
    }

    /**
     * Name and namespace come from data, so a parsed instance is written back under the namespace
     * it arrived with.
     */
    public EndpointIQ(EndpointData data)
    {
        super(data.getElementName(), data.getNamespace());
        this.data = data;
    }


    /**
     * The builder arrives with the child start tag open. Attributes must precede
     * rightAngleBracket, and the closing tag is left to the IQ base class, so unlike
     * EndpointExtension.toXML this method never closes the element itself.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        if (data != null)
        {
            if (data.getId() != null)
            {
                xml.attribute(data.KEY_ID, data.getId());
            }
            if (data.getBid() != null)
            {
                xml.attribute(data.KEY_BID, data.getBid());
            }
            if (data.getDirection() != null)
            {
                xml.attribute(data.KEY_DIRECTION, data.getDirection().getValue());
            }
            if (data.getAction() != null)
            {
                xml.attribute(data.KEY_ACTION, data.getAction().getValue());
            }
            if (data.getEvent() != null)
            {
                xml.attribute(data.KEY_EVENT, data.getEvent().getValue());
            }
            if (data.isPause() != null)
            {
                xml.attribute(data.KEY_PAUSE, String.valueOf(data.isPause()));
            }
            xml.rightAngleBracket();

            // Same child order as EndpointExtension: range with its periods first, then transport
            // with an optional self-closing native element.
            if (data.getRange() != null)
            {
                xml.openElement(Range.KEY_RANGE);
                for (Period period : data.getRange().getPeriodList())
                {
                    xml.halfOpenElement(Period.KEY_PERIOD);
                    if (period.getBegin() != null)
                    {
                        xml.attribute(Period.KEY_BEGIN, period.getBegin().toString());
                    }
                    if (period.getEnd() != null)
                    {
                        xml.attribute(Period.KEY_END, period.getEnd().toString());
                    }
                    xml.rightAngleBracket();
                    xml.closeElement(Period.KEY_PERIOD);
                }
                xml.closeElement(Range.KEY_RANGE);
            }


            Transport transport = data.getTransport();
            if (transport != null)
            {
                xml.openElement(Transport.KEY_TRANSPORT);

                NativeTransport nativeTransport = transport.getNativeTransport();
                if (nativeTransport != null)
                {
                    xml.halfOpenElement(NativeTransport.KEY_ELEMENT_NAME);
                    if (nativeTransport.getPriority() != null)
                    {
                        xml.attribute(NativeTransport.KEY_PRIORITY, nativeTransport.getPriority());
                    }
                    if (nativeTransport.getRate() != null)
                    {
                        xml.attribute(NativeTransport.KEY_RATE, nativeTransport.getRate());
                    }
                    if (nativeTransport.getRole() != null)
                    {
                        xml.attribute(NativeTransport.KEY_ROLE, nativeTransport.getRole().getValue());
                    }
                    if (nativeTransport.getAddress() != null)
                    {
                        xml.attribute(NativeTransport.KEY_ADDRESS, nativeTransport.getAddress());
                    }
                    if (nativeTransport.getPort() != null)
                    {
                        xml.attribute(NativeTransport.KEY_PORT, nativeTransport.getPort());
                    }
                    if (nativeTransport.getToken() != null)
                    {
                        xml.attribute(NativeTransport.KEY_TOKEN, nativeTransport.getToken());
                    }
                    xml.closeEmptyElement();
                }

                xml.closeElement(Transport.KEY_TRANSPORT);
            }
        }
        else
        {
            // Without data the start tag is still closed, so the base class can append the closing
            // tag and an empty child element results.
            xml.rightAngleBracket();
        }
        return xml;
    }

    public EndpointData getData()
    {
        return data;
    }

    public void setData(EndpointData data)
    {
        this.data = data;
    }
}
