/*
 * Serializes a BinaryData as a Smack extension element: its element name and namespace come from
 * the wrapped data, and toXML writes the binary attributes, then a range element holding one
 * period child per Period, then one parameter child per BinaryParameter. BinaryExtensionProvider
 * builds instances from parsed XML, so a parsed element can be written back out in the same
 * layout.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Binary extension class
 */
public class BinaryExtension implements ExtensionElement {

    private BinaryData binaryData;

    /**
     * Constructor
     *
     * @param binaryData Binary data
     */
    public BinaryExtension(BinaryData binaryData) {
        this.binaryData = binaryData;
    }

    @Override
    public String getNamespace() {
        return binaryData.getNamespace();
    }

    @Override
    public String getElementName() {
        return binaryData.getElementName();
    }

    @Override
    public CharSequence toXML() {
        // The builder starts from this extension's element name and namespace, so the open tag is
        // still half open and attributes can be added.
        XmlStringBuilder stanza = new XmlStringBuilder(this);
        if (this.binaryData != null) {
            stanza.attribute(BinaryData.KEY_ID, this.binaryData.getId());
            stanza.attribute(BinaryData.KEY_TYPE, this.binaryData.getType());
            stanza.attribute(BinaryData.KEY_SAVE, String.valueOf(this.binaryData.isSave()));
            stanza.attribute(BinaryData.KEY_CLOSED, String.valueOf(this.binaryData.isClosed()));

            // Ends the start tag so the range and parameter children become its content.
            stanza.rightAngleBracket();

            Range range = this.binaryData.getRange();

            // Range
            stanza.openElement("range");
            if (range != null) {
                for (Period period : range.getPeriodList()) {

                    // Half open so that begin and end can be left out one by one when they are
                    // null.
                    stanza.halfOpenElement("period");

                    if (period.getBegin() != null) {
                        stanza.attribute("begin", period.getBegin().toString());
                    }
                    if (period.getEnd() != null) {
                        stanza.attribute("end", period.getEnd().toString());
                    }

                    stanza.rightAngleBracket();
                    // Closing with a full end tag gives an element such as <period begin="a"
                    // end="b"></period> instead of a self-closing one.
                    stanza.closeElement("period");
                }
            }
            stanza.closeElement("range");

            // Parameters
            if (this.binaryData.getParameters() != null) {
                for (BinaryParameter parameter : this.binaryData.getParameters()) {
                    stanza.halfOpenElement("parameter");

                    if (parameter.getName() != null) {
                        stanza.attribute("name", parameter.getName());
                    }
                    if (parameter.getValue() != null) {
                        stanza.attribute("value", parameter.getValue());
                    }
                    stanza.rightAngleBracket();

                    stanza.closeElement("parameter");
                }
            }

            // The outer element is closed here by hand, because unlike an IQ child element nothing
            // else closes it.
            stanza.closeElement(binaryData.getElementName());
        }

        return stanza.toString();
    }

    /**
     * Get binary data
     *
     * @return Binary data
     */
    public BinaryData getBinaryData() {
        return binaryData;
    }

    /**
     * Set binary data
     *
     * @param binaryData Binary data
     */
    public void setBinaryData(BinaryData binaryData) {
        this.binaryData = binaryData;
    }
}
