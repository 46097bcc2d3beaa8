/*
 * An IQ in the urn:hermess:time namespace with child element time. It carries either one TimeData
 * or a list of them, depending on which constructor is used. Serialization writes the value and
 * state of the single data as attributes.
 */
package com.pelvalin.protocol.time;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class TimeIQ extends IQ {
    /*
     * Class members.
     */
    private TimeData data;
    private List<TimeData> dataList;

    /*
     * @brief Network IQ Constructor
     */
    public TimeIQ(TimeData data) {
        super(TimeData.FEATURE, TimeData.NAMESPACE);
        this.data = data;
    }

    public TimeIQ(List<TimeData> dataList) {
        super(TimeData.FEATURE, TimeData.NAMESPACE);
        this.dataList = dataList;
    }

    /*
     * @brief Network IQ Constructor with no arguments.
     */
    public TimeIQ() {
        super(TimeData.FEATURE, TimeData.NAMESPACE);
    }

    /*
     * @brief Network IQ data getter.
     * @return data.
     */
    public TimeData getData() {
        // Creates an empty TimeData on first access so callers can fill it with setState and
        // setValue. After this call the IQ serializes it, though its attributes appear only once
        // set.
        if (this.data == null) this.data = new TimeData(TimeData.FEATURE, TimeData.NAMESPACE);
        return this.data;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        if (this.data != null) {
            if (this.data.getValue() != null)
                xml.attribute("value", this.data.getValue().toString());
            if (this.data.getState() != null)
                xml.attribute("state", this.data.getState().toString());
        }
        xml.rightAngleBracket();
        return xml;
    }
}
