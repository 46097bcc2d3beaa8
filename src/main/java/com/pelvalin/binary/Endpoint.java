/*
 * Represents one endpoint of a binary, holding its EndpointData and sending the create, modify and
 * destroy requests for it. Every request is a set IQ addressed to the bare JID stored in the
 * endpoint's binary data. Replies arrive on Smack callback threads: startReceiving copies the
 * server-assigned id and transport into the shared data, modify reports the current data, and
 * stopReceiving accepts only a reply with the same id. The constructor also registers the endpoint
 * as a PEP listener, so pubsub items carrying endpoint payloads are passed to listeners grouped by
 * event type and keyed by caller-chosen id. startReceiving must complete before modify and
 * stopReceiving, which send the id it filled in.
 */
package com.pelvalin.binary;

import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.EndpointExtension;
import com.pelvalin.protocol.binary.EndpointExtensionProvider;
import com.pelvalin.protocol.binary.EndpointIQ;
import com.pelvalin.protocol.binary.EndpointIQProvider;
import com.pelvalin.protocol.error.Error;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a single endpoint of a binary. An Endpoint is mainly a metadata
 * container but also provides the operations possible on it.
 */
public class Endpoint implements PEPListener {

    private static final Logger logger = LoggerFactory.getLogger(Endpoint.class.getName());
    /**
     * Event type mapped to (listener id mapped to listener), guarded by locking on the map itself.
     * Registering the same id again replaces the earlier listener.
     */
    private final Map<EndpointData.Event, Map<String, EventListener>> listeners = new HashMap<EndpointData.Event, Map<String, EventListener>>();
    private final XMPPConnection connection;
    /**
     * Replaced by startReceiving or setData. Its binary's JID addresses every request, so the
     * binary data must have its JID set, as Binary.retrieve does.
     */
    private EndpointData data;

    public Endpoint(XMPPConnection connection, EndpointData data) {
        this.connection = connection;
        this.data = data;
        ProviderManager.addIQProvider("endpoint", "urn:hermess:binary", new EndpointIQProvider());
        ProviderManager.addExtensionProvider("endpoint", "urn:hermess:binary", new EndpointExtensionProvider());
        // Notifications start reaching eventReceived as soon as the endpoint is constructed.
        PEPManager.getInstanceFor(this.connection).addPEPListener(this);
    }


    public void registerEventListener(EndpointData.
            Event event, String id, EventListener endpointListener) {
        synchronized (listeners) {
            Map<String, EventListener> events = listeners.get(event);
            // Creates the inner map on first use of an event; a repeated id overwrites.
            if (listeners.get(event) == null) {
                events = new HashMap<String, EventListener>();
                events.put(id, endpointListener);

                listeners.
                        put(event, events);
            } else {
                events.put(id, endpointListener);
            }
        }
    }

    public void unRegisterEventListener(EndpointData.Event event, String id) {
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            if (listeners.containsKey(event)) {
                listeners.get(event).remove(id);
            }
        }
    }

    public void startReceiving(final EventListener event, EndpointData data) {
        // The given object becomes this endpoint's data, so reply values written below are also
        // visible to whoever passed it in.
        this.data = data;
        final EndpointIQ packet = new EndpointIQ(this.data);
        packet.setType(IQ.Type.set);

        try {
            // An invalid binary JID is reported to the listener and no request is sent.
            packet.setTo(JidCreate.bareFrom(this.data.getBinary().getJid()));
        } catch (XmppStringprepException e) {
            event.onError(Error.getErrorType(e));
            return;
        }

        try {
            connection.sendStanzaWithResponseCallback(packet, new StanzaIdFilter(packet.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    if (packet instanceof EndpointIQ) {
                        EndpointIQ iq = (EndpointIQ) packet;
                        // An error-typed EndpointIQ goes to onError. Otherwise only the id and
                        // transport come from the reply, and direction and range stay as they were
                        // sent.
                        if (iq.getType() == IQ.Type.error) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        } else {
                            Endpoint.this.data.setId(iq.getData().getId());
                            Endpoint.this.data.setTransport(iq.getData().getTransport());
                            event.onEndpoint(Endpoint.this.data);
                        }
                    } else {
                        // Error replies that were not parsed as EndpointIQ still reach the
                        // listener.
                        if (packet instanceof ErrorIQ) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        }
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    // An error reply's condition, or the exception's cause, is mapped to an error type.
                    event.onError(Error.getErrorType(exception));
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("Failed send retrieve request");
            event.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
        } catch (InterruptedException e) {
            event.onError(Error.getErrorType(e));
        }
    }

    public void modify(final EventListener event) {
        // A fresh EndpointData carries only the action, pause flag, id and range. Transport and
        // direction are cleared explicitly so that only the changeable fields are sent.
        final EndpointIQ packet = new EndpointIQ(new EndpointData());
        packet.setType(IQ.Type.set);
        packet.getData().setAction(EndpointData.Action.MODIFY);
        packet.getData().setTransport(null);
        packet.getData().setDirection(null);
        // Pause and range come from the current data, so callers change them through getData
        // before calling modify.
        packet.getData().setPause(data.isPause());

        packet.getData().setId(data.getId());
        packet.getData().setRange(data.getRange());

        try {
            packet.setTo(JidCreate.bareFrom(this.data.getBinary().getJid()));
        } catch (XmppStringprepException e) {
            event.onError(Error.getErrorType(e));
            return;
        }

        try {
            connection.sendStanzaWithResponseCallback(packet, new StanzaIdFilter(packet.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    // Success is expected as an empty result IQ. The listener then receives the
                    // local data unchanged, since the reply carries no endpoint fields.
                    if (packet instanceof EmptyResultIQ) {
                        EmptyResultIQ iq = (EmptyResultIQ) packet;

                        if (iq.getType() == IQ.Type.error) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        } else {
                            event.onEndpoint(data);
                        }
                    } else {
                        if (packet instanceof ErrorIQ) {

                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        }
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    event.onError(Error.getErrorType(exception));
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("Failed send retrieve request");
            event.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
        } catch (InterruptedException e) {
            event.onError(Error.getErrorType(e));
        }
    }

    public void stopReceiving(final EventListener event) {
        // The destroy request identifies the endpoint only by the id that startReceiving obtained.
        final EndpointIQ packet = new EndpointIQ(new EndpointData());
        packet.setType(IQ.Type.set);
        packet.getData().setAction(EndpointData.Action.DESTROY);
        packet.getData().setId(data.getId());

        try {
            packet.setTo(JidCreate.bareFrom(this.data.getBinary().getJid()));
        } catch (XmppStringprepException e) {
            event.onError(Error.getErrorType(e));
            return;
        }

        try {
            connection.sendStanzaWithResponseCallback(packet, new StanzaIdFilter(packet.getStanzaId()), new StanzaListener() {

                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    if (packet instanceof EndpointIQ) {
                        EndpointIQ iq = (EndpointIQ) packet;
                        // A reply for another id is dropped without any callback. A matching reply
                        // refreshes the id and transport before the listener is called.
                        if (iq.getData().getId().equals(data.getId())) {
                            data.setId(iq.getData().getId());
                            data.setTransport(iq.getData().getTransport());
                            event.onEndpoint(data);
                        }
                    } else {
                        if (packet instanceof ErrorIQ) {
                            event.onError(Error.getErrorType(packet.getError().getCondition().toString()));
                        }
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    event.onError(Error.getErrorType(exception));
                }
            });
        } catch (SmackException.NotConnectedException e) {
            // Connection loss is logged and mapped to the not-connected error; an interrupt is
            // mapped like other exceptions.
            logger.error("Failed send destroy request");
            event.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
        } catch (InterruptedException e) {
            event.onError(Error.getErrorType(e));
        }
    }

    public EndpointData getData() {
        return data;
    }

    public void setData(EndpointData data) {
        this.data = data;
    }

    @Override
    public void eventReceived(EntityBareJid entityBareJid, EventElement event, Message message) {
        NodeExtension ext = event.getEvent();
        // Only the recipient is compared, not the publishing JID, so any endpoint payload
        // addressed to this user reaches the listeners.
        if (this.connection.getUser().equals(message.getTo())) {
            if (ext instanceof ItemsExtension) {
                ItemsExtension itemsExtension = (ItemsExtension) ext;

                for (ExtensionElement extensionElement : itemsExtension.getItems()) {
                    if (extensionElement instanceof PayloadItem) {
                        PayloadItem payloadItem = (PayloadItem) extensionElement;
                        if (payloadItem.getPayload() instanceof EndpointExtension) {
                            EndpointExtension endpoint = (EndpointExtension) payloadItem.getPayload();

                            // Listeners run while the lock is held, so registrations from other
                            // threads wait until the dispatch finishes.
                            synchronized (listeners) {
                                Map<String, EventListener> events = listeners.get(EndpointData.Event.parse(event.getEventType().name()));
                                if (events != null) {
                                    for (EventListener eventListener : events.values()) {
                                        eventListener.onEndpoint(endpoint.getData());
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Receives endpoint data from request replies and pubsub notifications, or a mapped error.
     */
    public interface EventListener {
        void onEndpoint(EndpointData data);

        void onError(Error error);
    }
}
