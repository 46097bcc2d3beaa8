/*
 * Represents a notification carried as an IQ child element in the urn:hermess:notification
 * namespace, with an id, title, timestamp, state, URL and priority. The constructor takes the raw
 * attribute strings and turns id into an Integer and timestamp into a UTC Date. If either cannot
 * be converted, it is set to null rather than throwing. State and priority arrive already
 * converted by their parse methods, and getIQChildElementBuilder writes each non-null field back
 * as an attribute of an empty element.
 */
package com.pelvalin.protocol.notification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;

public class NotificationIQ extends IQ {

    // State of the notification.
    public static enum State {
        /**
         * Each constant carries the lowercase string used on the wire; toString returns it and
         * parseState matches against it.
         */
        NEW("new"),
        ACCEPTED("accepted"),
        SUPPORT_REQUESTED("support_requested"),
        SUPPORT_ACCEPTED("support_accepted"),
        HANDLED("handled");

        private final String state;

        private State(String state) {
            this.state = state;
        }

        /**
         * Matching is an exact, case-sensitive comparison with each constant's wire string. Null
         * or any unmatched text, such as "New", yields null rather than an exception.
         */
        public static State parseState(String pstate) {
            if (NEW.toString().equals(pstate)) {
                return NEW;
            } else if (ACCEPTED.toString().equals(pstate)) {
                return ACCEPTED;
            } else if (SUPPORT_REQUESTED.toString().equals(pstate)) {
                return SUPPORT_REQUESTED;
            } else if (SUPPORT_ACCEPTED.toString().equals(pstate)) {
                return SUPPORT_ACCEPTED;
            } else if (SUPPORT_ACCEPTED.toString().equals(pstate)) {
                return SUPPORT_ACCEPTED;
            } else if (HANDLED.toString().equals(pstate)) {
                return HANDLED;
            }

            return null;
        }

        @Override
        public String toString() {
            return this.state;
        }
    }

    public static enum Priority {
        LOW("low"),
        MEDIUM("medium"),
        /**
         * The wire string is compared exactly, so only "HIGH" parses to HIGH while "high" yields
         * null from parsePriority.
         */
        HIGH("HIGH");

        private final String priority;

        private Priority(String ppriority) {
            this.priority = ppriority;
        }

        public static Priority parsePriority(String priority) {
            if (LOW.toString().equals(priority)) {
                return LOW;
            } else if (MEDIUM.toString().equals(priority)) {
                return MEDIUM;
            } else if (HIGH.toString().equals(priority)) {
                return HIGH;
            }

            return null;
        }

        @Override
        public String toString() {
            return this.priority;
        }
    }



    // XML namespace
    public static final String NAMESPACE = "urn:hermess:notification";

    // XML element name
    public static final String ELEMENT_NAME = "notification";

    private Integer id;
    private final String title;
    /**
     * Null when the timestamp text was missing or could not be parsed.
     */
    private Date timestamp;
    private final NotificationIQ.State state;
    private final String url;
    private final NotificationIQ.Priority priority;

    // XML attributes name
    public static final String ATTR_ID = "id";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_TIMESTAMP = "timestamp";
    public static final String ATTR_STATE = "state";
    public static final String ATTR_URL = "url";
    public static final String ATTR_PRIORITY = "priority";

    public NotificationIQ(String id, String title, String timestamp, State state, String url, Priority priority) {
        super(ELEMENT_NAME, NAMESPACE);
        // Integer.parseInt throws NumberFormatException for null as well as for text like "abc",
        // so both cases leave id null.
        try {
            this.id = Integer.parseInt(id);
        }
        catch (NumberFormatException e) {
            this.id = null;
        }
        this.title = title;
        // A fresh format is built on each construction, so no SimpleDateFormat instance is shared
        // between calls; UTC makes the literal trailing Z read as zero offset.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fractional seconds before the trailing 'Z' are stripped before parsing
        try {
            // A null timestamp makes replaceAll throw NullPointerException, which the broad catch
            // turns into a null field, the same outcome as a ParseException.
            this.timestamp = dateFormat.parse(timestamp.replaceAll("(\\.[0-9]*)(?=Z)", ""));
        }
        catch (Exception e) {
            this.timestamp = null;
        }
        this.state = state;
        this.url = url;
        this.priority = priority;
    }

    /**
     * @return identifier for this notification
     */
    public Integer getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public NotificationIQ.State getNotificationState() {
        return this.state;
    }

    public String getUrl() {
        return this.url;
    }

    public NotificationIQ.Priority getPriority() {
        return this.priority;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Each attribute is written only when its field is non-null, so a value that failed to
        // parse is left out of the serialized element.
        if (this.id != null) {
            xml.attribute(ATTR_ID, this.id.intValue());
        }

        if (this.title != null) {
            xml.attribute(ATTR_TITLE, this.title);
        }

        if (this.timestamp != null) {
            xml.attribute(ATTR_TIMESTAMP, this.timestamp);
        }

        if (this.state != null) {
            xml.attribute(ATTR_STATE, this.state.toString());
        }

        if (this.url != null) {
            xml.attribute(ATTR_URL, this.url);
        }

        if (this.priority != null) {
            xml.attribute(ATTR_PRIORITY, this.priority.toString());
        }

        // Marks the child element as empty, so it closes with "/>" and has no content.
        xml.setEmptyElement();
        return xml;
    }
}
