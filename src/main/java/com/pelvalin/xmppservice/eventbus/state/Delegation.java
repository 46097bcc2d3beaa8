/*
 * Reports on the event bus what became of a delegation request. It repeats the request's ACTIVATE
 * or DEACTIVATE state and holds an error type only on failure.
 */
package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.xmppservice.DeviceErrorType;

/**
 * The outcome of a delegation request; the error is null on success.
 */
public class Delegation {
    /**
     * Fully qualified because this class has the same simple name as the event it answers.
     */
    private final com.pelvalin.xmppservice.eventbus.event.Delegation.State state;
    private final DeviceErrorType error;

    public Delegation(com.pelvalin.xmppservice.eventbus.event.Delegation.State state, DeviceErrorType error) {
        this.state = state;
        this.error = error;
    }

    /**
     * The success case: the error stays null.
     */
    public Delegation(com.pelvalin.xmppservice.eventbus.event.Delegation.State state) {
        this(state, null);
    }

    public com.pelvalin.xmppservice.eventbus.event.Delegation.State getState() {
        return state;
    }

    public DeviceErrorType getError() {
        return error;
    }
}
