/*
 * Carries a BinaryData as an IQ child element whose name and namespace come from that data, and
 * writes its attributes, range periods and parameters in the same layout BinaryExtension uses.
 * BinaryIQProvider builds it from parsed XML.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.packet.IQ;

/**
 * Binary IQ
 */
public class BinaryIQ extends IQ {

    private BinaryData data;

    /**
     * Constructor
     *
     * @param elementName Element name
     * @param namespace Namespace
     */
    public BinaryIQ(String elementName, String namespace) {
        // No data is set here, so the child element is written with no attributes or children.
        super(elementName, namespace);
    }

    /**
     * Constructor
     *
     * @param binaryData Binary data element
     */
    public BinaryIQ(BinaryData binaryData) {
        // The element name and namespace are read from binaryData before it is stored, so a null
        // argument fails at this line.
        super(binaryData.getElementName(), binaryData.getNamespace());
        this.data = binaryData;
    }

    /**
     * Get binary data
     *
     * @return Binary data
     */
    public BinaryData getData() {
        return this.data;
    }

    /**
     * Set binary data
     *
     * @param data Binary data
     */
    public void setData(BinaryData data) {
        this.data = data;
    }

    /**
     * Smack's IQ opens the child element from the name and namespace given to the constructor
     * before this runs and closes it afterwards, so this method only adds attributes and content.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        if (this.data != null) {
            xml.attribute(BinaryData.KEY_ID, this.data.getId());
            xml.attribute(BinaryData.KEY_TYPE, this.data.getType());
            xml.attribute(BinaryData.KEY_SAVE, String.valueOf(this.data.isSave()));
            xml.attribute(BinaryData.KEY_CLOSED, String.valueOf(this.data.isClosed()));

            xml.rightAngleBracket();

            Range range = this.data.getRange();

            // Range
            xml.openElement("range");
            if (range != null) {
                // Each period becomes an explicitly closed element, with begin and end written
                // only when present.
                for (Period period : range.getPeriodList()) {

                    xml.halfOpenElement("period");

                    if (period.getBegin() != null) {
                        xml.attribute("begin", period.getBegin().toString());
                    }
                    if (period.getEnd() != null) {
                        xml.attribute("end", period.getEnd().toString());
                    }

                    xml.rightAngleBracket();
                    xml.closeElement("period");
                }
            }
            xml.closeElement("range");

            // Parameters
            if (data.getParameters() != null) {
                for (BinaryParameter parameter : data.getParameters()) {
                    xml.halfOpenElement("parameter");

                    if (parameter.getName() != null) {
                        xml.attribute("name", parameter.getName());
                    }
                    if (parameter.getValue() != null) {
                        xml.attribute("value", parameter.getValue());
                    }
                    xml.rightAngleBracket();

                    xml.closeElement("parameter");
                }
            }
        } else {
            // Ends the start tag even without data, so the closing end tag that IQ appends matches
            // a complete start tag.
            xml.rightAngleBracket();
        }

        return xml;
    }
}
