/*
 * Holds a single XMPP connection and builds Camera and Microphone objects bound to it. Each call
 * creates a new instance, which validates its arguments and registers its parsers again.
 */
package com.pelvalin.monitoring;

import com.pelvalin.protocol.monitoring.CameraData;

import org.jivesoftware.smack.XMPPConnection;

public class Monitoring {

    private final XMPPConnection connection;

    public Monitoring(XMPPConnection connection) {
        this.connection = connection;
    }

    public Camera getCamera(String jid, CameraData.Quality quality, String address) throws IllegalArgumentException {
        return new Camera(connection, jid, quality, address);
    }

    public Microphone getMicrophone(String jid, String address) throws IllegalArgumentException {
        return new Microphone(connection, jid, address);
    }
}
