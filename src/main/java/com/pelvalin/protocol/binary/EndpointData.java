/*
 * Holds the fields of one binary endpoint element and fills them from XML. The parsing constructor
 * walks a pull parser forward, reading the endpoint's attributes and building Transport,
 * NativeTransport, Range and Period objects from child elements, then stops at the endpoint's
 * closing tag. EndpointExtension and EndpointIQ read the same fields back through the getters to
 * write the element. The KEY_ constants are shared by parsing and writing so attribute names
 * match, and the nested enums map attribute text to constants and back.
 */
package com.pelvalin.protocol.binary;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EndpointData
{
    private final static String LOG_TAG = "Endpoint";

    private final static Logger logger = LoggerFactory.getLogger(EndpointData.class);

    /**
     * Defaults used by the no-argument constructor; the parsing constructor instead copies
     * whatever namespace and name the incoming element carries.
     */
    private static final String KEY_NAMESPACE = "urn:hermess:binary";
    private static final String KEY_ELEMENT_NAME = "endpoint";

    /**
     * EndpointExtension and EndpointIQ report these as their own namespace and element name, so a
     * parsed instance is written back under the namespace it arrived with.
     */
    private String namespace;
    private String elementName;
    public static final String KEY_ID = "id";
    private String id;
    private BinaryData binary;
    public static final String KEY_BID = "bid";
    private String bid;
    public static final String KEY_DIRECTION = "direction";
    private Direction direction;
    public static final String KEY_ACTION = "action";
    private Action action;
    public static final String KEY_EVENT = "event";
    private Event event;
    public static final String KEY_PAUSE = "pause";
    /**
     * Boolean rather than boolean so null can mean the pause attribute is absent; the writers omit
     * it in that case.
     */
    private Boolean pause;
    /**
     * transport and range stay null unless the matching child element appears, and null makes the
     * writers skip that child.
     */
    private Transport transport;
    private Range range;

    public EndpointData()
    {
        this.namespace = KEY_NAMESPACE;
        this.elementName = KEY_ELEMENT_NAME;
    }

    private EndpointData(String namespace, String elementName)
    {
        this.namespace = namespace;
        this.elementName = elementName;
    }

    /**
     * Reads from the parser's current event, advancing one event per pass with parser.next() at
     * the bottom. START_TAG events are dispatched by local name only, so a known child is taken
     * whatever its namespace, and unknown names fall through the switch. The loop ends at an
     * endpoint END_TAG or at END_DOCUMENT; if no endpoint start tag is seen, namespace and
     * elementName stay null.
     */
    public EndpointData(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        while (!(parser.getEventType() == XmlPullParser.END_DOCUMENT))
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                logger.debug("Extension XML: " + parser.getName());

                switch (parser.getName())
                {
                    case KEY_ELEMENT_NAME:
                        this.namespace = parser.getNamespace();
                        this.elementName = parser.getName();

                        // Each attribute is assigned only when present, so an absent one leaves
                        // its field null.
                        if (parser.getAttributeValue(null, KEY_ID) != null)
                        {
                            this.id = parser.getAttributeValue(null, KEY_ID);
                        }
                        if (parser.getAttributeValue(null, KEY_BID) != null)
                        {
                            this.bid = parser.getAttributeValue(null, KEY_BID);
                        }
                        if (parser.getAttributeValue(null, KEY_DIRECTION) != null)
                        {
                            // Direction, Action and Event parse return null for unrecognized text,
                            // so an unknown value also leaves the field null.
                            this.direction = Direction.parse(parser.getAttributeValue(null, KEY_DIRECTION));
                        }
                        if (parser.getAttributeValue(null, KEY_ACTION) != null)
                        {
                            this.action = Action.parse(parser.getAttributeValue(null, KEY_ACTION));
                        }
                        if (parser.getAttributeValue(null, KEY_EVENT) != null)
                        {
                            this.event = Event.parse(parser.getAttributeValue(null, KEY_EVENT));
                        }
                        if (parser.getAttributeValue(null, KEY_PAUSE) != null)
                        {
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // any other present value, such as "yes", becomes false.
                            this.pause = Boolean.parseBoolean(parser.getAttributeValue(null, KEY_PAUSE));
                        }
                        break;

                    // A new Transport replaces any earlier one, so a second transport element
                    // discards the native transport read under the first.
                    case Transport.KEY_TRANSPORT:
                        transport = new Transport();
                        break;

                    // A native element is recorded only after some transport element has been
                    // opened; one seen earlier is skipped, and a later native replaces an earlier
                    // one.
                    case NativeTransport.KEY_ELEMENT_NAME:
                        if (transport != null)
                        {
                            NativeTransport nativeTransport = new NativeTransport();

                            if (parser.getAttributeValue(null, NativeTransport.KEY_PRIORITY) != null)
                            {
                                // Numeric attributes go through Integer.valueOf or parseInt, so
                                // text such as "fast" throws NumberFormatException out of the
                                // constructor and the whole parse fails.
                                nativeTransport.setPriority(Integer.valueOf(parser.getAttributeValue(null, NativeTransport.KEY_PRIORITY)));
                            }
                            if (parser.getAttributeValue(null, NativeTransport.KEY_RATE) != null)
                            {
                                nativeTransport.setRate(Integer.parseInt(parser.getAttributeValue(null, NativeTransport.KEY_RATE)));
                            }
                            if (parser.getAttributeValue(null, NativeTransport.KEY_ROLE) != null)
                            {
                                nativeTransport.setRole(NativeTransport.Role.parse(parser.getAttributeValue(null, NativeTransport.KEY_ROLE)));
                            }
                            if (parser.getAttributeValue(null, NativeTransport.KEY_ADDRESS) != null)
                            {
                                nativeTransport.setAddress(parser.getAttributeValue(null, NativeTransport.KEY_ADDRESS));
                            }
                            if (parser.getAttributeValue(null, NativeTransport.KEY_PORT) != null)
                            {
                                nativeTransport.setPort(Integer.valueOf(parser.getAttributeValue(null, NativeTransport.KEY_PORT)));
                            }
                            if (parser.getAttributeValue(null, NativeTransport.KEY_TOKEN) != null)
                            {
                                nativeTransport.setToken(parser.getAttributeValue(null, NativeTransport.KEY_TOKEN));
                            }
                            transport.setNativeTransport(nativeTransport);
                        }
                        break;

                    // A new range element starts an empty Range, dropping periods collected before
                    // it; periods seen before any range are skipped.
                    case Range.KEY_RANGE:
                        range = new Range();
                        break;

                    case Period.KEY_PERIOD:
                        if (range != null)
                        {
                            // Bounds are passed as raw strings; Period turns each non-null one
                            // into a Timestamp, so a missing attribute gives a null bound.
                            range.addPeriod(new Period(
                                    parser.getAttributeValue(null, Period.KEY_BEGIN),
                                    parser.getAttributeValue(null, Period.KEY_END)
                            ));
                        }
                        break;
                }
            }
            else if (parser.getEventType() == XmlPullParser.END_TAG)
            {
                // Closing tags of children such as period just advance; returning before
                // parser.next() leaves the parser on the endpoint end tag.
                if (parser.getName().equals(KEY_ELEMENT_NAME))
                {
                    return;
                }
            }
            parser.next();
        }
    }

    /**
     * parse needs an exact lowercase match, so "Create" returns null; getValue returns the
     * lowercase text the writers emit.
     */
    public enum Action {
        CREATE("create"),
        MODIFY("modify"),
        DESTROY("destroy");

        private final String action;

        private Action(String action) {
            this.action = action;
        }

        public static Action parse(String action) {
            if (action == null) return null;

            switch (action) {
                case "create":
                    return CREATE;

                case "modify":
                    return MODIFY;

                case "destroy":
                    return DESTROY;
            }
            return null;
        }

        public String getValue() {
            return action;
        }
    }

    /**
     * Same exact-match scheme as Action, for the event attribute.
     */
    public enum Event {
        FAILED("failed"),
        COMPLETED("completed"),
        EXPIRED("expired"),
        MODIFIED("modified");

        private final String event;

        private Event(String event) {
            this.event = event;
        }

        public static Event parse(String event) {
            if (event == null) return null;

            switch (event) {
                case "failed":
                    return FAILED;

                case "completed":
                    return COMPLETED;

                case "expired":
                    return EXPIRED;

                case "modified":
                    return MODIFIED;
            }
            return null;
        }

        public String getValue() {
            return event;
        }
    }

    /**
     * Same exact-match scheme, for the direction attribute.
     */
    public enum Direction {
        INBOUND("inbound"),
        OUTBOUND("outbound");

        private final String direction;

        private Direction(String direction) {
            this.direction = direction;
        }

        public static Direction parse(String direction) {
            if (direction == null) return null;

            switch (direction) {
                case "inbound":
                    return INBOUND;

                case "outbound":
                    return OUTBOUND;
            }
            return null;
        }

        public String getValue() {
            return direction;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BinaryData getBinary() {
        return binary;
    }

    public void setBinary(BinaryData binary) {
        this.binary = binary;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Null when pause was never set or parsed, which is how the writers decide to omit the
     * attribute.
     */
    public Boolean isPause() {
        return pause;
    }

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public void setPause(Boolean pause) {
        this.pause = pause;
    }
}
