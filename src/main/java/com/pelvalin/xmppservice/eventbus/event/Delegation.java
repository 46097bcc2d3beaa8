/*
 * A request posted on the event bus to turn delegation of the device named by jid on or off. The
 * period is set only by the three-argument constructor and is otherwise null.
 */
package com.pelvalin.xmppservice.eventbus.event;

/**
 * Turns the delegation of a device on (for a period) or off.
 */
public class Delegation {

    public enum State {
        ACTIVATE,
        DEACTIVATE
    }

    private final State state;
    private final String jid;
    private final String period;

    public Delegation(State state, String jid, String period) {
        this.state = state;
        this.jid = jid;
        this.period = period;
    }

    /**
     * For requests without a period, such as turning delegation off; chains to the full
     * constructor with a null period.
     */
    public Delegation(State state, String jid) {
        this(state, jid, null);
    }

    public State getState() {
        return state;
    }

    public String getJid() {
        return jid;
    }

    public String getPeriod() {
        return period;
    }
}
