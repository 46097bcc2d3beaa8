/*
 * Models the history IQ for Smack in both directions. Values set through the setters become
 * attributes of the history element in getIQChildElementBuilder, and each entry of the events list
 * becomes an event child that wraps its DeviceData through DeviceExtension. HistoryIQProvider
 * fills the same fields and the same list when parsing. Every attribute is optional, and a null
 * field is simply left out.
 */
package com.pelvalin.protocol.history;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceExtension;
import com.pelvalin.protocol.timestamp.Timestamp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * History request and reply. The request's attributes select the events (from the event with id, between begin
 * and end, skipping offset, at most count, in order, matching criteria); the reply carries them as event children,
 * each holding the feature element it recorded.
 */
public class HistoryIQ extends IQ {

    // XML namespace
    public static final String NAMESPACE = "urn:hermess:history";

    // XML element name
    public static final String ELEMENT_NAME = "history";

    /**
     * Name of each child element of history; the provider matches it at one level below the
     * history element.
     */
    public static final String ELEMENT_EVENT = "event";

    // Order attribute values
    public enum Order {
        ASCENDING("ascending"),
        DESCENDING("descending");

        private final String order;

        Order(String order) {
            this.order = order;
        }

        @Override
        public String toString() {
            return order;
        }

        /**
         * Returns null for a missing or unknown value.
         */
        public static Order parse(String order) {
            // Compares against the attribute text; a null argument matches nothing, so parse(null)
            // gives null.
            for (Order value : values()) {
                if (value.order.equals(order)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * One recorded state of a feature.
     */
    public static class Event {
        private final String id;
        private final DeviceData content;

        public Event(String id, DeviceData content) {
            this.id = id;
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public DeviceData getContent() {
            return content;
        }
    }

    /**
     * Each field is null unless set or parsed, and a null field writes no attribute.
     */
    private String id;
    private Timestamp begin;
    private Timestamp end;
    private Integer offset;
    private Integer count;
    private Order order;
    private String criteria;
    private Integer total;
    private final List<Event> events = new ArrayList<>();

    public HistoryIQ() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    /**
     * Attributes are written first, in a fixed order, and the start tag is closed before the event
     * children follow.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // optAttribute leaves the attribute out when the value is null, the same effect as the
        // explicit null checks below.
        xml.optAttribute("id", id);
        if (begin != null) {
            xml.attribute("begin", begin.toString());
        }
        if (end != null) {
            xml.attribute("end", end.toString());
        }
        if (offset != null) {
            xml.attribute("offset", offset);
        }
        if (count != null) {
            xml.attribute("count", count);
        }
        if (order != null) {
            xml.attribute("order", order.toString());
        }
        xml.optAttribute("criteria", criteria);
        if (total != null) {
            xml.attribute("total", total);
        }
        xml.rightAngleBracket();

        // An empty list gives a history element with no children.
        for (Event event : events) {
            xml.halfOpenElement(ELEMENT_EVENT);
            xml.attribute("id", event.getId());
            xml.rightAngleBracket();
            // The event's content is wrapped in a DeviceExtension, so it is written with that
            // class's element name and namespace.
            xml.append(new DeviceExtension(event.getContent()).toXML());
            xml.closeElement(ELEMENT_EVENT);
        }
        return xml;
    }

    /**
     * Returns the live list rather than a copy; the provider adds parsed events to it, and callers
     * may add events before sending.
     */
    public List<Event> getEvents() {
        return events;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Timestamp getBegin() {
        return begin;
    }

    public void setBegin(Timestamp begin) {
        this.begin = begin;
    }

    public Timestamp getEnd() {
        return end;
    }

    public void setEnd(Timestamp end) {
        this.end = end;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
