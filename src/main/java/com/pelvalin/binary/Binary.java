/*
 * Represents one remote binary, addressed at the bare JID formed from its bid and the domain, and
 * keeps the binary's metadata fetched from the server. retrieve sends a binary IQ to that JID and,
 * when the reply carries the same id, stores the returned data and stamps the JID on it.
 * createEndpoint copies that stored data into an endpoint CREATE request handed to Endpoint. As a
 * PEP listener, incoming pubsub items from the binary's JID are parsed into BinaryData and
 * dispatched to listeners grouped by event type and keyed by caller-chosen id. The listener map is
 * the only state shared between the calling threads and Smack's callback threads, and it is
 * guarded by locking on the map itself.
 */
package com.pelvalin.binary;

import com.pelvalin.protocol.binary.BinaryData;
import com.pelvalin.protocol.binary.BinaryExtension;
import com.pelvalin.protocol.binary.BinaryExtensionProvider;
import com.pelvalin.protocol.binary.BinaryIQ;
import com.pelvalin.protocol.binary.BinaryIQProvider;
import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.NativeTransport;
import com.pelvalin.protocol.binary.Range;
import com.pelvalin.protocol.binary.Transport;
import com.pelvalin.protocol.error.Error;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a single binary. A Binary is mainly a metadata container
 * but also provides the operations possible on it.
 */
public class Binary implements PEPListener {

    private static final Logger logger = LoggerFactory.getLogger(Binary.class.getName());
    /**
     * Event type mapped to (listener id mapped to listener). Registering an existing id for the
     * same event replaces the earlier listener.
     */
    private final Map<BinaryData.Event, Map<String, EventListener>> listeners = new HashMap<BinaryData.Event, Map<String, EventListener>>();

    private XMPPConnection connection;
    private String bid;
    /**
     * Passed as the native transport address of every endpoint created here.
     */
    private String address;
    private BareJid jid;
    /**
     * Null until retrieve succeeds or setData is called. createEndpoint copies whatever is here,
     * null included, into the request.
     */
    private BinaryData data;

    /**
     * Representing a binary with a bid ,an address and an smack stanza connection.
     *
     * @param connection The Smack connection instance.
     * @param bid        The id of this binary.
     * @param domain     The xmpp domain that the client is connected to.
     * @param address    The client address.
     */
    public Binary(XMPPConnection connection, String bid, String domain, String address) throws IllegalArgumentException {
        if (connection == null) {
            throw new IllegalArgumentException("The connection is null!");
        }

        // isEmpty also rejects the literal text "null", not only null or "".
        if (isEmpty(bid)) {
            throw new IllegalArgumentException("The bid is null!");
        }

        if (isEmpty(domain)) {
            throw new IllegalArgumentException("The domain is null!");
        }

        this.connection = connection;
        this.bid = bid;
        this.address = address;

        try {
            // Any failure while building the JID from bid and domain is reported as an
            // IllegalArgumentException.
            this.jid = JidCreate.bareFrom(this.bid + "@" + domain);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Illegal input parameters");
        }

        // Registered on every construction so that binary IQ replies parse into BinaryIQ and
        // pubsub payloads parse into BinaryExtension.
        ProviderManager.addIQProvider("binary", "urn:hermess:binary", new BinaryIQProvider());
        ProviderManager.addExtensionProvider("binary", "urn:hermess:binary", new BinaryExtensionProvider());
    }

    /**
     * Creates an endpoint with the given native transport including info which direction
     * the endpoint should be allowed.
     *
     * @param direction The direction (send,receive,bidi) of this endpoint.
     * @param range     The range (start, end) of the endpoint..
     * @param event     The endpoint event listener.
     */
    public Endpoint createEndpoint(EndpointData.Direction direction, Range range, Endpoint.EventListener event) {

        EndpointData data = new EndpointData();
        // The endpoint request carries this binary's metadata; its JID later addresses the
        // endpoint's requests.
        data.setBinary(this.data);
        data.setDirection(direction);
        data.setAction(EndpointData.Action.CREATE);
        Transport transport = new Transport();
        // The client takes the acceptor role at its own address; the other transport fields stay
        // null for the server to fill in.
        NativeTransport nt = new NativeTransport(null, null, NativeTransport.Role.ACCEPTOR, address, null, null);
        transport.setNativeTransport(nt);
        data.setTransport(transport);
        data.setRange(range);
        Endpoint endpoint = new Endpoint(connection, data);
        // The endpoint is returned before any reply. The server-assigned id and transport reach
        // the same EndpointData later, through the callback.
        endpoint.startReceiving(event, data);
        return endpoint;
    }

    @Override
    public void eventReceived(EntityBareJid entityBareJid, EventElement event, Message message) {
        // Accepts only items sent to this connection's own address and published by this binary's
        // JID.
        if (this.connection.getUser().equals(message.getTo()) && entityBareJid.equals(this.jid)) {
            NodeExtension ext = event.getEvent();
            if (ext instanceof ItemsExtension) {
                ItemsExtension itemsExtension = (ItemsExtension) ext;

                for (ExtensionElement extensionElement : itemsExtension.getItems()) {
                    if (extensionElement instanceof PayloadItem) {
                        PayloadItem payloadItem = (PayloadItem) extensionElement;
                        if (payloadItem.getPayload() instanceof BinaryExtension) {
                            BinaryExtension binaryExtension = (BinaryExtension) payloadItem.getPayload();

                            Map<String, EventListener> events;
                            synchronized (listeners) {
                                // The pubsub event type name chooses the listener group. The group
                                // is copied under the lock so callbacks run outside it and may
                                // register or unregister listeners without disturbing the loop.
                                events = listeners.get(BinaryData.Event.parse(event.getEventType().name()));
                                if (events != null) {
                                    events = new HashMap<String, EventListener>(events);
                                }
                            }
                            if (events != null) {
                                for (EventListener eventListener : events.values()) {
                                    eventListener.onBinary(binaryExtension.getBinaryData());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public BinaryData getData() {
        return data;
    }

    /**
     * Creates the inner map on first use of an event; a repeated id overwrites.
     */
    public void registerEventListener(BinaryData.Event event, String id, EventListener binaryListener) {
        synchronized (listeners) {
            Map<String, EventListener> events = listeners.get(event);
            if (listeners.get(event) == null) {
                events = new HashMap<String, EventListener>();
                events.put(id, binaryListener);

                listeners.put(event, events);
            } else {
                events.put(id, binaryListener);
            }
        }
    }

    public void retrieve(EventListener event) {
        BinaryIQ packet = new BinaryIQ("binary", "urn:hermess:binary");
        try {
            packet.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            event.onBinary(null);
        }
        try {
            // The reply is matched by stanza id. An error IQ goes to onError with its mapped
            // condition. If the reply id equals bid, the data is stored, stamped with the JID and
            // passed to onBinary. A null id means the binary was not found. Any other id produces
            // no callback.
            connection.sendStanzaWithResponseCallback(packet, new StanzaIdFilter(packet.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    if (packet instanceof BinaryIQ) {
                        BinaryIQ iq = (BinaryIQ) packet;
                        if (iq.getType() == IQ.Type.error) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        } else {
                            if (bid.equals(iq.getData().getId())) {
                                data = iq.getData();
                                data.setJid(jid.toString());
                                event.onBinary(data);
                            } else if (iq.getData().getId() == null) {
                                event.onError(Error.NOT_ACCEPTABLE_BINARY_NOT_FOUND);
                            }
                        }
                    } else {
                        // Error replies that were not parsed as BinaryIQ still reach the listener.
                        if (packet instanceof ErrorIQ) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        }
                    }
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("Failed send retrieve request");
            event.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
        } catch (Exception e) {
            // The exception is mapped to an error type.
            event.onError(Error.getErrorType(e));
        }
    }

    public void setData(BinaryData data) {
        this.data = data;
    }

    /**
     * Unknown events or ids are ignored; an emptied inner map stays in place.
     */
    public void unRegisterEventListener(BinaryData.Event event, String id) {
        synchronized (listeners) {
            if (listeners.containsKey(event)) {
                listeners.get(event).remove(id);
            }
        }
    }

    private static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0 || str.equals("null");
    }

    /**
     * Fetches the "event" node on this binary's JID and adds this object as a PEP listener before
     * subscribing, so early items are not missed. A subscribed state reports success. An XMPP
     * error other than policy_violation is reported as success with multiple subscriptions. Other
     * failures remove the PEP listener and report the message.
     */
    private void subscribe(SubscriptionListener listener) {
        LeafNode leafNode;
        try {
            leafNode = (LeafNode) PubSubManager.getInstance(connection, this.jid).getNode("event");
        } catch (Exception e) {
            listener.onResult(false, "Failed to instantiate node");
            return;
        }

        PEPManager.getInstanceFor(this.connection).addPEPListener(this);

        try {
            Subscription subscription = leafNode.subscribe(this.jid.toString());
            if (subscription.getState() == Subscription.State.subscribed) {
                listener.onResult(true, "Success");
            }
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() != XMPPError.Condition.policy_violation) {
                listener.onResult(true, "Success, multiple subscriptions");
            }
        } catch (Exception e) {
            PEPManager.getInstanceFor(this.connection).removePEPListener(this);
            listener.onResult(false, "Failed: " + e.getMessage());
        }
    }

    /**
     * Calls every listener registered for the event on the caller's thread, in map iteration
     * order.
     */
    private void triggerEvent(BinaryData.Event event, BinaryData data) {
        if (listeners.containsKey(event)) {
            for (String id : listeners.get(event).keySet()) {
                listeners.get(event).get(id).onBinary(data);
            }
        }
    }

    /**
     * Errors while unsubscribing are ignored; the PEP listener is removed either way.
     */
    private void unSubscribe() {
        try {
            LeafNode leafNode = (LeafNode) PubSubManager.getInstance(connection, this.jid).getNode("event");
            leafNode.unsubscribe(this.jid.toString());
        } catch (Exception ignored) {
        }

        PEPManager.getInstanceFor(this.connection).removePEPListener(this);
    }

    public interface SubscriptionListener {
        void onResult(boolean success, String message);
    }

    public interface EventListener {
        void onBinary(BinaryData data);

        void onError(Error error);
    }
}
