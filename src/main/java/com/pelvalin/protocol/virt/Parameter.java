/*
 * Holds one parameter: name, type and optional flag are fixed when it is built, and the default
 * value and description can be set later. Type maps each constant to its attribute text in both
 * directions.
 */
package com.pelvalin.protocol.virt;

/**
 * One parameter of a virtual definition, as its parameter element carries it.
 */
public class Parameter {

    // Type attribute values
    public static enum Type {
        /**
         * Each constant's text is what toString writes and what parse matches, for example
         * "jid-list" for JID_LIST.
         */
        STRING("string"),
        JSON("json"),
        INT("int"),
        FLOAT("float"),
        JID("jid"),
        JID_LIST("jid-list"),
        DATETIME("datetime"),
        DURATION("duration");

        private final String type;

        private Type(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        /**
         * Strict parser: null or a value that names no type throws IllegalArgumentException.
         */
        public static Type parse(String type) throws IllegalArgumentException {
            for (Type value : values()) {
                if (value.type.equals(type)) {
                    return value;
                }
            }
            // The exception has no message. parse("int") gives INT, while parse("integer") or
            // parse(null) reaches this throw, unlike HistoryIQ.Order.parse, which returns null.
            throw new IllegalArgumentException();
        }
    }

    private final String name;
    private final Type type;
    /**
     * Fixed at construction; whether a default value goes with it is not checked here.
     */
    private final boolean optional;
    /**
     * Null unless setDefault is called; stays mutable while the other identifying fields are
     * final.
     */
    private String defaultValue;
    private String description;

    public Parameter(String name, Type type, boolean optional) {
        this.name = name;
        this.type = type;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getDefault() {
        return defaultValue;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
