package com.pelvalin.network.xmpp;

import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * XMPP transport connection
 */
public class XMPPTransport {

    private static final XMPPTransport instance = new XMPPTransport();

    /**
     * Static, so every caller of the singleton shares the one connection set by
     * initializeConnection().
     */
    private static ClientConnection connection = null;

    /**
     * Private constructor to prohibit instantiation
     */
    private XMPPTransport() {
    }

    /**
     * Get XMPP transport instance
     *
     * @return XMPP transport instance
     */
    public static synchronized XMPPTransport getInstance() {
        return instance;
    }

    /**
     * Get current client connection
     *
     * @return XMPP client connection
     * @throws IllegalStateException State of the connection is invalid
     */
    public synchronized ClientConnection get() throws IllegalStateException {
        // Fails until initializeConnection() has been called at least once.
        if (connection == null) {
            throw new IllegalStateException();
        }

        return connection;
    }

    /**
     * Get new client connection
     *
     * @param configuration Configuration for the new connection
     * @return XMPP client connection
     */
    public synchronized ClientConnection getNew(XMPPTCPConnectionConfiguration configuration) {
        // The new connection is not stored; the caller owns it and must close it.
        return new ClientConnection(configuration);
    }

    /**
     * Initialize connection
     *
     * @param configuration Configuration for the new connection
     * @throws IllegalArgumentException Arguments are null
     * @throws IllegalStateException    State of the connection is not valid
     */
    public synchronized void initializeConnection(XMPPTCPConnectionConfiguration configuration) throws IllegalArgumentException, IllegalStateException {
        // Replaces any earlier connection, which is not disconnected here.
        connection = new ClientConnection(configuration);
    }
}
