/*
 * An IQ in the urn:hermess:virt namespace listing parameters, each serialized as a parameter child
 * element with name, type, optional, default and description attributes. The list starts empty and
 * getParameters returns it directly, so callers and ParametersIQProvider fill it by adding to it.
 */
package com.pelvalin.protocol.virt;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ParametersIQ extends IQ {

    // XML namespace
    public static final String NAMESPACE = "urn:hermess:virt";

    // XML element name
    public static final String ELEMENT_NAME = "parameters";

    private List<Parameter> parameters;

    public ParametersIQ() {
        super(ELEMENT_NAME, NAMESPACE);
        this.parameters = new ArrayList<Parameter>();
    }

    public List<Parameter> getParameters() {
        return this.parameters;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The opening tag is closed before any child is written, so an empty list yields an
        // element with no children.
        xml.rightAngleBracket();

        for (Parameter parameter : parameters) {
            xml.halfOpenElement("parameter");
            xml.attribute("name", parameter.getName());
            xml.attribute("type", parameter.getType().toString());
            xml.attribute("optional", parameter.isOptional());
            xml.attribute("default", parameter.getDefault());
            xml.attribute("description", parameter.getDescription());
            xml.rightAngleBracket();
            xml.closeElement("parameter");
        }

        return xml;
    }
}
