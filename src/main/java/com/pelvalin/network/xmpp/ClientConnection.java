package com.pelvalin.network.xmpp;

import com.pelvalin.device.Device;
import com.pelvalin.monitoring.Monitoring;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XMPP client connection
 */
public class ClientConnection extends XMPPTCPConnection {

    /**
     * XMPP client listener for incoming IQs
     */
    public interface IQListener {

        /**
         * Get notified of a received IQ
         *
         * @param iq IQ that has been received
         * @return Result IQ as response or null if no response required
         */
        public IQ onIQReceived(IQ iq);
    }

    /**
     * Error code values
     */
    public enum ErrorCode {

        /**
         * Connection failed
         */
        ERROR_CONNECTION_FAILED(9),
        /**
         * Failed to log in
         */
        ERROR_LOG_IN_FAILED(10),
        /**
         * Invalid parameters
         */
        ERROR_INVALID_PARAMETERS(15),
        /**
         * Invalid state
         */
        ERROR_INVALID_STATE(16),
        /**
         * TLS issue
         */
        ERROR_TLS(18),
        /**
         * Unknown error
         */
        ERROR_UNEXPECTED(30);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getCode() {
            return value;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ClientConnection.class.getName());

    private static ClientConnection instance = null;

    /**
     * Connection configuration
     */
    private XMPPTCPConnectionConfiguration configuration;
    /**
     * Reconnection manager
     */
    private ReconnectionManager reconnectionManager;


    /**
     * Create a new connection object for a fully qualified JID and password.
     * A resource name has to be specified when calling login().
     *
     * @param jid      Fully qualified JID
     * @param password Account password
     * @throws Exception Exception in case an error occurred
     */
    public ClientConnection(String jid, String password) throws Exception {
        // Splits a JID string into the part before '@' and the domain after it; any resource after
        // '/' is dropped, and the resource must be given later to login().
        this(XmppStringUtils.parseLocalpart(jid), password, XmppStringUtils.parseDomain(jid));
    }

    /**
     * Creates a new connection object for the XMPP user with the specified
     * username, password and domain. A resource name has to be specified when
     * calling login().
     *
     * @param userName Username without specifying the domain
     * @param password The users login password
     * @param domain   The xmpp domain. Normally the same as used after the "@"
     *                 sign for the user, but can be different.
     * @throws Exception Exception in case an error occurred
     */
    public ClientConnection(String userName, String password, String domain) throws Exception {
        // Required security mode makes the connection fail rather than continue unencrypted when
        // TLS cannot be negotiated.
        this(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(userName, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setXmppDomain(JidCreate.domainBareFrom(domain))
                .build());
    }


    /**
     * Creates a new connection object from the specified configuration.
     * A resource name has to be specified when calling login().
     *
     * @param configuration Connection configuration
     * @throws IllegalArgumentException Exception in case an error occurred
     */
    public ClientConnection(XMPPTCPConnectionConfiguration configuration) throws IllegalArgumentException {
        // Java requires the super call to come first, so this null check only runs after the base
        // constructor has been given the configuration.
        super(configuration);
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration has to be defined");
        }
        this.configuration = configuration;

        // The reconnection manager is per connection; it stays enabled until disconnect() or
        // shutdown() turns it off.
        this.reconnectionManager = ReconnectionManager.getInstanceFor(this);
        this.reconnectionManager.enableAutomaticReconnection();

        // ProviderManager is process-wide, so every new connection registers the ping provider
        // again for all connections.
        ProviderManager.addIQProvider(
                "ping",
                "urn:xmpp:ping",
                new PingProvider());
    }

    /**
     * Log in to the XMPP server using the specified resource
     *
     * @param resourcePart Resource for the session
     * @throws Exception Exception in case an error occurred
     */
    public void login(String resourcePart) throws Exception {
        // Credentials come from the configuration; an invalid resource string makes
        // Resourcepart.from throw before any login attempt.
        super.login(configuration.getUsername(), configuration.getPassword(), Resourcepart.from(resourcePart));
    }

    @Override
    public void disconnect() {
        // Reconnection is turned off first so the manager does not reconnect after an intentional
        // disconnect.
        this.reconnectionManager.disableAutomaticReconnection();
        super.disconnect();
    }

    @Override
    public void shutdown() {
        this.reconnectionManager.disableAutomaticReconnection();
        // Closes at once without the orderly stream end that disconnect() performs.
        super.instantShutdown();
    }

    /**
     * Send presence
     *
     * @param priority Presence priority value
     */
    public void sendPresence(int priority) {
        try {
            // The presence has an empty status; if the connection is down or the thread is
            // interrupted, it is not sent and a warning is logged.
            sendStanza(new Presence(Presence.Type.available, "", priority, Presence.Mode.available));
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.warn("Failed to send presence", e);
        }
        // Runs whether or not the presence was sent, and turns reconnection back on after a
        // disconnect() has turned it off.
        reconnectionManager.enableAutomaticReconnection();
    }

    /**
     * Enable the ping mechanism with custom interval
     *
     * @param pingInterval Ping interval in seconds
     */
    public void enablePing(int pingInterval) {
        PingManager pingManager = PingManager.getInstanceFor(this);
        // PingManager is per connection, so a later call replaces the interval; the value is in
        // seconds.
        pingManager.setPingInterval(pingInterval);
    }

    /**
     * Register new stanza IQ
     *
     * @param elementName Element name for the IQ stanza
     * @param namespace   Namespace of the element
     * @param type        Type of the IQ
     * @param handler     Provider to handle the data inside the IQ stanza
     * @param listener    IQ listener
     * @throws IllegalArgumentException Arguments are null
     * @throws IllegalStateException    State of the connection is not valid
     */
    public void registerNewIQ(final String elementName, final String namespace, final IQ.Type type, Object handler, final IQListener listener) throws IllegalArgumentException, IllegalStateException {
        // The handler is not checked and is passed to the provider registry as given.
        if (elementName == null || namespace == null || type == null || listener == null) {
            throw new IllegalArgumentException();
        }

        // Registration is process-wide and keyed by element name and namespace; registering the
        // same pair again replaces the earlier provider.
        ProviderManager.addIQProvider(
                elementName,
                namespace,
                handler);

        // Async mode runs the listener outside the connection's reader thread; a second handler
        // for the same element, namespace and type replaces this one.
        registerIQRequestHandler(new AbstractIqRequestHandler(elementName, namespace, type, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                return listener.onIQReceived(iqRequest);
            }
        });
    }

    /**
     * Get the username
     *
     * @return The local part (username) of the connections jid
     */
    public String getUserName() {
        if (configuration != null) {
            return configuration.getUsername().toString();
        }
        return null;
    }

    /**
     * Get the password
     *
     * @return The password of the connection
     */
    public String getPassword() {
        if (configuration != null) {
            return configuration.getPassword();
        }
        return null;
    }

    /**
     * Get the full JID
     *
     * @return The full JID (contains username, domain and resource)
     */
    public String getFullJID() {
        // getUser() stays null until login, so both JID getters return null before authentication.
        if (getUser() != null) {
            return getUser().toString();
        }
        return null;
    }

    /**
     * Get the bare JID
     *
     * @return The bare jid (contains username and domain, no resource)
     */
    public String getBareJID() {
        if (getUser() != null) {
            return getUser().asEntityBareJidString();
        }
        return null;
    }

    /**
     * Get the roster
     *
     * @return Roster
     */
    public Roster getRoster() {
        Roster roster = Roster.getInstanceFor(this);
        // The first call blocks until the roster is loaded; null means not logged in, not
        // connected or interrupted.
        if (!roster.isLoaded()) {
            try {
                roster.reloadAndWait();
            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException | InterruptedException e) {
                return null;
            }
        }
        return roster;
    }

    /**
     * Get device class
     *
     * @param deviceUID Device UID
     * @return Device instance
     */
    public Device getDevice(String deviceUID) {
        // Each call builds a new object; nothing is cached here.
        return new Device(getConnection(), deviceUID);
    }

    /**
     * Get monitoring service
     *
     * @return Monitoring service instance
     */
    public Monitoring getMonitoring() {
        return new Monitoring(getConnection());
    }

    /**
     * Get connection class
     *
     * @return XMPP connection
     */
    public XMPPConnection getConnection() throws IllegalStateException {
        return this;
    }
}
