/*
 * Models an instance request in the urn:hermess:virt namespace: an id, a definition, an action
 * (create or destroy), a state (active or inactive) and a list of named arguments. Fields are
 * filled through setters, as InstanceIQProvider does. The argument list is created empty and
 * handed out directly for callers to add to. Serialization writes the set scalar fields as
 * attributes, then one argument child element per list entry, in list order.
 */
package com.pelvalin.protocol.virt;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class InstanceIQ extends IQ {

    // XML namespace
    public static final String NAMESPACE = "urn:hermess:virt";

    // XML element name
    public static final String ELEMENT_NAME = "instance";

    // Action attribute values
    public static enum Action {
        CREATE("create"),
        DESTROY("destroy");

        private final String action;

        private Action(String action) {
            this.action = action;
        }

        @Override
        public String toString() {
            return action;
        }

        /**
         * Lookup is strict and case-sensitive: null or any text other than "create" and "destroy"
         * throws IllegalArgumentException instead of returning null.
         */
        public static Action parse(String action) throws IllegalArgumentException {
            if ("create".equals(action)) {
                return CREATE;
            }
            else if ("destroy".equals(action)) {
                return DESTROY;
            }
            else {
                throw new IllegalArgumentException();
            }
        }
    }

    // State attribute values
    public static enum State {
        ACTIVE("active"),
        INACTIVE("inactive");

        private final String state;

        private State(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return state;
        }

        /**
         * Same rule as Action.parse: only "active" and "inactive" are accepted, and anything else,
         * null included, throws IllegalArgumentException.
         */
        public static State parse(String state) throws IllegalArgumentException {
            if ("active".equals(state)) {
                return ACTIVE;
            }
            else if ("inactive".equals(state)) {
                return INACTIVE;
            }
            else {
                throw new IllegalArgumentException();
            }
        }
    }

    private String id;
    private String definition;
    private Action action;
    private State state;
    private List<Argument> arguments;

    public InstanceIQ() {
        super(ELEMENT_NAME, NAMESPACE);
        // Starts empty rather than null, so serialization can iterate without a check and callers
        // can add through getArguments.
        this.arguments = new ArrayList<Argument>();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefinition() {
        return this.definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public Action getAction() {
        return this.action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public State getState() {
        return this.state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the live list, so whatever the caller adds is what getIQChildElementBuilder later
     * writes.
     */
    public List<Argument> getArguments() {
        return this.arguments;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        if (this.id != null) {
            xml.attribute("id", this.id);
        }

        if (this.definition != null) {
            xml.attribute("definition", this.definition);
        }

        if (this.action != null) {
            xml.attribute("action", this.action.toString());
        }

        if (this.state != null) {
            xml.attribute("state", this.state.toString());
        }

        // Closes the opening tag so the argument elements that follow become children; it is
        // written even when the list is empty.
        xml.rightAngleBracket();

        for (Argument argument : arguments) {
            // Each argument is written as an open and a close tag. The name is always written,
            // while the value is omitted when null.
            xml.halfOpenElement("argument");
            xml.attribute("name", argument.getName());
            if (argument.getValue() != null) {
                xml.attribute("value", argument.getValue());
            }

            xml.rightAngleBracket();
            xml.closeElement("argument");
        }

        return xml;
    }
}
