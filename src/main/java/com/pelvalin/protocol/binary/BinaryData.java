package com.pelvalin.protocol.binary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Binary data class
 */
public class BinaryData {

    /** Id key */
    public static final String KEY_ID = "id";
    /** Type key */
    public static final String KEY_TYPE = "type";
    /** Save key */
    public static final String KEY_SAVE = "save";
    /** Closed key */
    public static final String KEY_CLOSED = "closed";

    /**
     * Supported types of binary data
     */
    public enum Type {

        /** Audio data */
        AUDIO("audio"),
        /** Video data */
        VIDEO("video");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * Convert string to type
         *
         * @param value Value as string
         * @return Enum type
         */
        public static Type parse(String value) {

            // Matching is exact and case-sensitive; unknown or missing values give null rather
            // than an exception.
            if (value == null) {
                return null;
            }

            switch (value) {
                case "audio":
                    return Type.AUDIO;
                case "video":
                    return Type.VIDEO;
                default:
                    return null;
            }
        }

        /**
         * Get enum value as string
         * @return String value
         */
        public String getValue() {
            return type;
        }
    }

    /**
     * Supported events for binary data
     */
    public enum Event {

        /** Define capture range */
        RANGE("range"),
        /** Save data event */
        SAVE("save"),
        /** Close capture event */
        CLOSED("closed"),
        /** Destroy capture event */
        DESTROY("destroy");

        private final String event;

        Event(String event) {
            this.event = event;
        }

        /**
         * Convert string to event
         *
         * @param value Value as string
         * @return Enum type
         */
        public static Event parse(String value) {

            if (value == null) {
                return null;
            }

            switch (value) {
                case "range":
                    return Event.RANGE;
                case "save":
                    return Event.SAVE;
                case "closed":
                    return Event.CLOSED;
                case "destroy":
                    return Event.DESTROY;
                default:
                    return null;
            }
        }

        /**
         * Get enum value as string
         * @return String value
         */
        public String getValue() {
            return event;
        }
    }

    /**
     * Supported encodings for audio / video
     */
    public enum Codec {
        /** ITU-T G.711 PCMU */
        PCMU("pcmu"),
        /** ITU-T G.711 PCMA */
        PCMA("pcma"),
        /** Linear16 PCM */
        PCM16("pcm16"),
        /** ITU-T G.722.2 Adaptive Multi Rate-wideband */
        AMR_WB("amr-wb"),
        /** GSM (Global System for Mobile Communications) */
        GSM("gsm"),
        /** Speex */
        SPEEX("speex"),
        /** Vorbis */
        VORBIS("vorbis"),
        /** H.263 */
        H263("h263"),
        /** H.264/AVC-MPEG-4 */
        H264("h264"),
        /** JPEG still image */
        JPEG("jpeg"),
        /** Theora */
        THEORA("theora"),
        /** VP8 */
        VP8("vp8"),
        /** XviD */
        XVID("xvid");

        private final String codec;

        Codec(String codec) {
            this.codec = codec;
        }

        /**
         * Convert string to codec
         *
         * @param value Value as string
         * @return Enum type
         */
        public static Codec parse(String value) {

            if (value == null) {
                return null;
            }

            switch (value) {
                case "pcmu":
                    return Codec.PCMU;
                case "pcma":
                    return Codec.PCMA;
                case "pcm16":
                    return Codec.PCM16;
                case "amr-wb":
                    return Codec.AMR_WB;
                case "gsm":
                    return Codec.GSM;
                case "speex":
                    return Codec.SPEEX;
                case "vorbis":
                    return Codec.VORBIS;
                case "h263":
                    return Codec.H263;
                case "h264":
                    return Codec.H264;
                case "jpeg":
                    return Codec.JPEG;
                case "theora":
                    return Codec.THEORA;
                case "vp8":
                    return Codec.VP8;
                case "xvid":
                    return Codec.XVID;
                default:
                    return null;
            }
        }

        /**
         * Get enum value as string
         * @return String value
         */
        public String getValue() {
            return codec;
        }
    }

    private String namespace;
    private String elementName;

    private String id;
    /**
     * Never filled by parsing; only setJid() sets it.
     */
    private String jid;

    private Type type;
    private boolean save;
    private boolean closed;

    private Range range;
    /**
     * Stays null when no parameter element was parsed; getParameters() returns this list itself.
     */
    private List<BinaryParameter> parameters;

    /**
     * Constructor
     */
    public BinaryData() {
    }

    /**
     * Constructor
     *
     * @param namespace Binary data namespace
     * @param elementName Binary data element name
     */
    public BinaryData(String namespace, String elementName) {
        this.namespace = namespace;
        this.elementName = elementName;
    }

    /**
     * Constructor
     *
     * @param parser XML parser
     */
    public BinaryData(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the parser's current event and stops at the closing binary tag, or at the end
        // of the document.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG) {

                // Tags are matched by local name at any depth; unknown tags are skipped.
                switch (parser.getName())
                {
                    case "binary":
                        namespace = parser.getNamespace();
                        elementName = parser.getName();

                        // Attributes are read without a namespace; a missing id stays null and an
                        // unknown type becomes null.
                        id = parser.getAttributeValue(null, KEY_ID);
                        type = Type.parse(parser.getAttributeValue(null, KEY_TYPE));
                        // Boolean.valueOf is true only for "true" in any case, so a missing or
                        // other value gives false.
                        save = Boolean.valueOf(parser.getAttributeValue(null, KEY_SAVE));
                        closed = Boolean.valueOf(parser.getAttributeValue(null, KEY_CLOSED));

                        break;
                    case "range":
                        // A second range element replaces the first, and its periods are lost.
                        range = new Range();
                        break;
                    case "period":
                        // A period is kept only after a range element has been seen.
                        if (range != null) {
                            // Begin and end are passed on as raw attribute strings and may be
                            // null.
                            Period period = new Period(parser.getAttributeValue(null, "begin"), parser.getAttributeValue(null, "end"));
                            range.addPeriod(period);
                        }
                        break;
                    case "parameter":
                        if (parameters == null) {
                            parameters = new ArrayList<>();
                        }

                        BinaryParameter parameter = new BinaryParameter(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        parameters.add(parameter);
                        break;
                }
            } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                // Returning here leaves the parser on the closing binary tag, where the provider
                // must leave it.
                if (parser.getName().equals("binary")) {
                    return;
                }
            }
            parser.next();
        }
    }

    /**
     * Get namespace
     *
     * @return Namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Get element name
     *
     * @return Element name
     */
    public String getElementName() {
        return elementName;
    }

    /**
     * Get id
     *
     * @return Id
     */
    public String getId() {
        return id;
    }

    /**
     * Get binary data sender id
     *
     * @return Sender JID
     */
    public String getJid() {
        return jid;
    }

    /**
     * Set binary data sender id
     *
     * @param jid Sender JID
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Get save value
     *
     * @return Binary data save
     */
    public boolean isSave() {
        return save;
    }

    /**
     * Get close value
     *
     * @return Binary data close
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Get binary data type
     *
     * @return Binary data type
     */
    public Type getType() {
        return type;
    }

    /**
     * Get binary data range
     *
     * @return Binary data range
     */
    public Range getRange() {
        return range;
    }

    /**
     * Get parameters
     *
     * @return Binary data parameters
     */
    public List<BinaryParameter> getParameters() {
        return parameters;
    }
}
