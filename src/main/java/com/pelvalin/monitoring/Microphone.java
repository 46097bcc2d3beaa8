/*
 * Wraps one remote microphone over XMPP with the same steps as a camera, minus the quality and
 * control-node handling. startReceiving requests properties with a MicrophoneIQ, builds a Binary
 * from the bid, and creates an outbound endpoint starting at a timestamp. It stores the results in
 * fields that modifyReceiving and stopReceiving rely on. Pushed microphone data comes through a
 * subscription to the "event" PubSub node, handled by a PEP listener.
 */
package com.pelvalin.monitoring;

import com.pelvalin.binary.Binary;
import com.pelvalin.binary.Endpoint;
import com.pelvalin.protocol.binary.BinaryData;
import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.Period;
import com.pelvalin.protocol.binary.Range;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.monitoring.MicrophoneData;
import com.pelvalin.protocol.monitoring.MicrophoneExtension;
import com.pelvalin.protocol.monitoring.MicrophoneExtensionProvider;
import com.pelvalin.protocol.monitoring.MicrophoneIQ;
import com.pelvalin.protocol.monitoring.MicrophoneIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.ExtensionElement;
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

public class Microphone {

    private static final Logger logger = LoggerFactory.getLogger(Microphone.class.getName());

    /**
     * Null until the startReceiving chain reaches each assignment; later methods do not check for
     * null.
     */
    private MicrophoneData activeMicrophone;
    private Binary activeBinary;
    private Endpoint activeEndpoint;
    private BareJid jid;
    private XMPPConnection connection;
    private String address;

    /**
     * Connection and jid must be non-null, while address may be null. A jid that fails stringprep
     * throws IllegalArgumentException with no message.
     */
    public Microphone(XMPPConnection connection, String jid, String address) throws IllegalArgumentException {

        if(connection == null) throw new IllegalArgumentException("The connection is null!");

        if(jid == null) throw new IllegalArgumentException("The jid is null!");

        try {
            this.jid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException();
        }

        this.connection = connection;

        this.address = address;

        // Registers global parsers for the "microphone" element, without which replies would not
        // be MicrophoneIQ and retrieveProperties would deliver nothing.
        ProviderManager.addIQProvider("microphone", "urn:hermess:monitoring", new MicrophoneIQProvider());
        ProviderManager.addExtensionProvider("microphone", "urn:hermess:monitoring", new MicrophoneExtensionProvider());
    }

    public String getJid() {
        return jid.toString();
    }

    /**
     * Requires a prior successful startReceiving. Only the range is replaced and the pause flag is
     * not touched. The success callback reports cached microphone and binary data plus the
     * endpoint's local data.
     */
    public void modifyReceiving(final Timestamp timestamp, final MicrophoneStartListener listener) throws IllegalArgumentException {

        if(listener == null) throw new IllegalArgumentException("The microphone start listener is null!");

        Range range = new Range();
        range.addPeriod(new Period(timestamp, null));

        activeEndpoint.getData().setRange(range);

        activeEndpoint.modify(new Endpoint.EventListener() {

            @Override
            public void onEndpoint(EndpointData endpointData) {
                listener.onMicrophoneStart(activeMicrophone, activeBinary.getData(), activeEndpoint.getData());
            }

            @Override
            public void onError(Error error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Returns false if the "event" node cannot be fetched. The listener is added before
     * subscribing. A subscribed state or a policy_violation error counts as success. Any other
     * outcome removes the listener and returns false.
     */
    public boolean setMicrophoneEventListener(final MicrophoneListener listener) throws IllegalArgumentException {

        if(listener == null) throw new IllegalArgumentException("The microphone listener is null!");

        LeafNode leaf;
        try {
            leaf = (LeafNode) PubSubManager.getInstance(connection, jid).getNode("event");
        } catch (Exception e) {
            return false;
        }

        PEPListener pepListener = new PEPListener() {

            @Override
            public void eventReceived(EntityBareJid from, EventElement event, Message message) {

                // Only the recipient is compared with this connection's full JID; the sender is
                // not checked.
                if (connection.getUser().equals(message.getTo())) {
                    NodeExtension notification = event.getEvent();

                    if (notification instanceof ItemsExtension) {
                        ItemsExtension items = (ItemsExtension) notification;

                        for (ExtensionElement i : items.getItems()) {
                            if (i instanceof PayloadItem) {
                                PayloadItem item = (PayloadItem) i;

                                // Payloads other than MicrophoneExtension are skipped.
                                if (item.getPayload() instanceof MicrophoneExtension) {
                                    MicrophoneExtension extension = (MicrophoneExtension) item.getPayload();

                                    listener.onMicrophoneData(extension.getData());
                                }
                            }
                        }
                    }
                }
            }
        };

        PEPManager.getInstanceFor(connection).addPEPListener(pepListener);

        try {
            // Subscribes the full JID that the filter above expects as the recipient.
            Subscription sub = leaf.subscribe(connection.getUser().toString());

            if (sub.getState() == Subscription.State.subscribed) {
                return true;
            }
        } catch (Exception e) {
            if(e instanceof XMPPException.XMPPErrorException) {
                if (((XMPPException.XMPPErrorException) e).getXMPPError().getCondition() == XMPPError.Condition.policy_violation) {
                    return true;
                }
            }
        }

        // Removing it keeps a failed subscription from leaving a listener registered.
        PEPManager.getInstanceFor(connection).removePEPListener(pepListener);

        return false;
    }

    /**
     * Runs in order: properties, Binary, binary retrieval, endpoint creation, then
     * onMicrophoneStart. An error at any step goes to listener.onError and ends the chain.
     */
    public void startReceiving(final Timestamp timestamp, final MicrophoneStartListener listener) throws IllegalArgumentException {

        if(listener == null) throw new IllegalArgumentException("The microphone start listener is null!");

        retrieveProperties(new MicrophoneListener() {

            @Override
            public void onMicrophoneData(final MicrophoneData microphoneData) {

                activeMicrophone = microphoneData;

                String domain = jid.toString().replaceAll(".*@", "");

                try {
                    activeBinary = new Binary(connection, microphoneData.getBid(), domain, address);
                } catch (IllegalArgumentException e) {
                    listener.onError(Error.INTERNAL_SERVER_ERROR_INVALID_DATA);
                    return;
                }

                activeBinary.retrieve(new Binary.EventListener() {

                    @Override
                    public void onBinary(final BinaryData binaryData) {

                        Range range = new Range();
                        range.addPeriod(new Period(timestamp, null));

                        // activeEndpoint is assigned from the return value right away, before
                        // creation is confirmed.
                        activeEndpoint = activeBinary.createEndpoint(EndpointData.Direction.OUTBOUND, range, new Endpoint.EventListener() {

                            @Override
                            public void onEndpoint(EndpointData endpointData) {
                                listener.onMicrophoneStart(microphoneData, binaryData, endpointData);
                            }

                            @Override
                            public void onError(Error error) {
                                listener.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onError(Error error) {
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void onMicrophoneError(Error error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Requires activeEndpoint to be set. The outcome is only logged, and the fields are kept.
     */
    public void stopReceiving() {

        activeEndpoint.stopReceiving(new Endpoint.EventListener() {

            @Override
            public void onEndpoint(EndpointData endpointData) {
                logger.debug("Stopped receiving from endpoint " + endpointData.getId());
            }

            @Override
            public void onError(Error error) {
                logger.error("Failed endpoint destroy. " + error);
            }
        });
    }

    /**
     * Sends a MicrophoneIQ with no extra data set. A matching reply goes to onMicrophoneData and
     * an ErrorIQ goes to onMicrophoneError, while other stanzas are ignored. Asynchronous failures
     * are mapped by type: a timeout becomes NO_RESPONSE, an XMPP error its condition, and anything
     * else its message.
     */
    private void retrieveProperties(final MicrophoneListener listener) {

        MicrophoneIQ iq = new MicrophoneIQ();
        iq.setTo(jid);

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {

                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException {
                    if (packet instanceof MicrophoneIQ) {
                        listener.onMicrophoneData(((MicrophoneIQ) packet).getData());
                    } else if (packet instanceof ErrorIQ) {
                        listener.onMicrophoneError(Error.getErrorType(packet.getError().getCondition().name()));
                    }
                }
            }, new ExceptionCallback() {

                @Override
                public void processException(Exception exception) {
                    if(exception instanceof SmackException.NoResponseException) {
                        listener.onMicrophoneError(Error.NO_RESPONSE);
                    } else if(exception instanceof XMPPException.XMPPErrorException) {
                        listener.onMicrophoneError(Error.getErrorType(((XMPPException.XMPPErrorException) exception).getXMPPError().getCondition().toString()));
                    } else {
                        listener.onMicrophoneError(Error.getErrorType(exception.getMessage()));
                    }
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("Failed send retrieve request");
            listener.onMicrophoneError(Error.INTERNAL_SERVER_ERROR_CONNECTION_ERROR);
        } catch (InterruptedException e) {
            // Reported without a log entry, unlike the other send failures.
            listener.onMicrophoneError(Error.INTERNAL_SERVER_ERROR);
        } catch(Exception e) {
            logger.error("Failed send retrieve request " + e.getMessage());
            listener.onMicrophoneError(Error.UNKNOWN_ERROR);
        }
    }

    /**
     * Serves both the properties reply and the PubSub pushes.
     */
    public interface MicrophoneListener {

        void onMicrophoneData(MicrophoneData microphoneData);

        void onMicrophoneError(Error error);
    }

    public interface MicrophoneStartListener {

        void onError(Error error);

        void onMicrophoneStart(MicrophoneData microphoneData, BinaryData binaryData, EndpointData endpointData);
    }
}
