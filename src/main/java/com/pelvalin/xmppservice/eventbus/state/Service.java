package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.xmpp.smack.SmackService;

/**
 * The XMPP session's state, posted sticky on every change.
 */
public class Service {
    private final SmackService.State state;

    public Service(SmackService.State state) {
        this.state = state;
    }

    public SmackService.State getState() {
        return state;
    }
}
