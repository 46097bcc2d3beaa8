/*
 * Writes an EndpointData as a Smack extension element. The namespace and name come from the data,
 * then an attribute for each non-null field, then an optional range child holding period children
 * and an optional transport child holding at most one native child, and finally the element is
 * closed here. EndpointExtensionProvider builds instances from parsed XML, so a parsed element can
 * be written back with its own namespace.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class EndpointExtension
        implements ExtensionElement
{
    private EndpointData data;

    /**
     * Package-private, so code outside the package obtains instances through the provider.
     */
    EndpointExtension(EndpointData data)
    {
        this.data = data;
    }

    @Override
    public String getNamespace()
    {
        return data.getNamespace();
    }

    @Override
    public String getElementName()
    {
        return data.getElementName();
    }

    @Override
    public CharSequence toXML()
    {
        // Passing this opens the element from getElementName and getNamespace and leaves the start
        // tag open so attributes can follow.
        XmlStringBuilder xml = new XmlStringBuilder(this);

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
            // pause is written as "true" or "false" through String.valueOf.
            if (data.isPause() != null)
            {
                xml.attribute(data.KEY_PAUSE, String.valueOf(data.isPause()));
            }
            // Closes the start tag; only child elements can follow, so every attribute must be
            // written above this line.
            xml.rightAngleBracket();

            // Children are always written range first, then transport, whatever order they were
            // parsed in; each period gets a separate closing tag even with no bounds.
            if (data.getRange() != null)
            {
                xml.openElement(Range.KEY_RANGE);
                for (Period period : data.getRange().getPeriodList())
                {
                    xml.halfOpenElement(Period.KEY_PERIOD);
                    if (period.getBegin() != null)
                    {
                        // Bounds are written with Timestamp.toString and read back by Period's
                        // String constructor, so the two must stay inverse for a round trip.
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
            if(transport!=null)
            {
                xml.openElement(Transport.KEY_TRANSPORT);
                NativeTransport nativeTransport = transport.getNativeTransport();
                if(nativeTransport!=null)
                {
                    xml.halfOpenElement(NativeTransport.KEY_ELEMENT_NAME);
                    if(nativeTransport.getPriority()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_PRIORITY, nativeTransport.getPriority());
                    }
                    if(nativeTransport.getRate()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_RATE, nativeTransport.getRate());
                    }
                    if(nativeTransport.getRole()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_ROLE, nativeTransport.getRole().getValue());
                    }
                    if(nativeTransport.getAddress()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_ADDRESS, nativeTransport.getAddress());
                    }
                    if(nativeTransport.getPort()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_PORT, nativeTransport.getPort());
                    }
                    if(nativeTransport.getToken()!=null)
                    {
                        xml.attribute(NativeTransport.KEY_TOKEN, nativeTransport.getToken());
                    }
                    // native carries only attributes, so it is written as a self-closing element.
                    xml.closeEmptyElement();
                }
                xml.closeElement(Transport.KEY_TRANSPORT);
            }

            // Unlike EndpointIQ, this method closes its own element, using the same name it was
            // opened with.
            xml.closeElement(data.getElementName());
        }
        return xml.toString();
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
