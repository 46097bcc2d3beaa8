/*
 * Wraps one remote camera, addressed by a bare JID, over an XMPP connection. startReceiving
 * requests the camera's properties with a CameraIQ, opens a Binary from the returned bid, and
 * creates an outbound endpoint whose range begins at a given timestamp. That callback chain fills
 * activeCamera, activeBinary and activeEndpoint, so modifyReceiving, pauseReceiving,
 * resumeReceiving, stopReceiving and getControlNode all depend on it having reached those
 * assignments first. Pushed camera updates arrive separately, through a subscription to the
 * camera's "event" PubSub node that feeds a PEP listener.
 */
package com.pelvalin.monitoring;

import com.pelvalin.binary.Binary;
import com.pelvalin.binary.Endpoint;
import com.pelvalin.device.Device;
import com.pelvalin.protocol.binary.BinaryData;
import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.Period;
import com.pelvalin.protocol.binary.Range;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.monitoring.CameraData;
import com.pelvalin.protocol.monitoring.CameraExtension;
import com.pelvalin.protocol.monitoring.CameraExtensionProvider;
import com.pelvalin.protocol.monitoring.CameraIQ;
import com.pelvalin.protocol.monitoring.CameraIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;

import org.jivesoftware.smack.ExceptionCallback;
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
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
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
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class Camera {

    private static final Logger logger = LoggerFactory.getLogger(Camera.class.getName());

    /**
     * activeBinary, activeCamera and activeEndpoint stay null until the startReceiving chain
     * assigns them; the methods that use them do not check for null.
     */
    private Binary activeBinary;
    private CameraData activeCamera;

    private Endpoint activeEndpoint;
    private BareJid jid;
    private XMPPConnection connection;

    /**
     * Sent in every properties request as the requested quality.
     */
    private CameraData.Quality quality;

    /**
     * May be null, since the constructor does not check it; it is passed unchanged to each Binary
     * created in startReceiving.
     */
    private String address;

    /**
     * Cached by getControlNode so that later calls return the same Device and do not repeat
     * discovery.
     */
    private Device controlNode;

    /**
     * Written from the discovery callback, so it reads null until that reply has been processed.
     * If several features contain "urn:hermess", the last one seen wins.
     */
    private String controlNodeNamespace;

    private DiscoverItems discoItems = null;

    /**
     * Connection, jid and quality must be non-null. A jid that fails stringprep also ends in
     * IllegalArgumentException, but one with no message.
     */
    public Camera(XMPPConnection connection, String jid, CameraData.Quality quality, String address) throws IllegalArgumentException {

        if(connection == null) throw new IllegalArgumentException("The connection is null!");

        if(jid == null) throw new IllegalArgumentException("The jid is null!");

        if(quality == null) throw new IllegalArgumentException("The quality is null!");

        try {
            this.jid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException();
        }

        this.connection = connection;

        this.quality = quality;

        this.address = address;

        // Maps the "camera" element in this namespace to the Camera parsers. Without this, replies
        // would not be CameraIQ instances and retrieveProperties would pass nothing to its
        // listener. The registration is global and is redone on every construction.
        ProviderManager.addIQProvider("camera", "urn:hermess:monitoring", new CameraIQProvider());
        ProviderManager.addExtensionProvider("camera", "urn:hermess:monitoring", new CameraExtensionProvider());
    }

    public String getControlNodeNamespace() { return this.controlNodeNamespace; }

    /**
     * Precondition: startReceiving must already have delivered camera data, because activeCamera
     * is dereferenced at once. Returns null when the camera names no control node. Otherwise the
     * Device is built and discovery is started only on the first call.
     */
    public Device getControlNode() {
        if(activeCamera.getControlNode() == null || activeCamera.getControlNode().isEmpty())
            return null;

        if (this.controlNode != null) {
            return this.controlNode;
        }

        this.controlNode = new Device(connection, activeCamera.getControlNode());

        final ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);

        // Sends a disco#items get to the control node by hand, so the reply can be handled in a
        // callback instead of blocking the caller.
        DiscoverItems discoverQuery = new DiscoverItems();
        discoverQuery.setType(IQ.Type.get);
        discoverQuery.setTo(activeCamera.getControlNode());

        try {
            // The namespace is filled in asynchronously once the control node's items have been discovered
            connection.sendStanzaWithResponseCallback(discoverQuery, new StanzaIdFilter(discoverQuery.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                    // For each discovered item, a blocking disco#info query runs inside the
                    // response callback, and every feature containing "urn:hermess" is checked.
                    discoItems = (DiscoverItems) packet;
                    for(DiscoverItems.Item item: discoItems.getItems()){
                        Jid entityID = item.getEntityID();

                        try {
                            DiscoverInfo discoveryInfo = discoManager.discoverInfo(entityID);
                            List<DiscoverInfo.Feature> features = discoveryInfo.getFeatures();
                            for (DiscoverInfo.Feature feature : features) {
                                String featureVar = feature.getVar();

                                if(featureVar.contains("urn:hermess"))
                                {
                                    controlNodeNamespace = featureVar;
                                }
                            }
                        }
                        catch (Exception e){
                            // A failed info query for one item is logged, and the loop goes on to
                            // the next item.
                            logger.warn("Exception: " + e);
                        }
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    // These errors are only logged, so controlNodeNamespace stays null and the
                    // caller is not told.
                    if(exception instanceof SmackException.NoResponseException)
                    {
                        logger.error("NoResponseException: " + exception);
                    }
                    else if(exception instanceof XMPPException.XMPPErrorException)
                    {
                        logger.error("XMPPErrorException: " + ((XMPPException.XMPPErrorException)exception).getXMPPError().getCondition().toString());
                    }
                    else
                    {
                        logger.error("Unknown error: " + Error.getErrorType(exception.getMessage()));
                    }
                }
            });
        } catch (SmackException.NotConnectedException e) {
            // If the send fails, only a log entry is made, and the cached Device is still
            // returned.
            logger.error("NotConnectedException: " + e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            logger.error("InterruptedException: " + e);
            e.printStackTrace();
        }

        // Returned right away, before discovery finishes, so getControlNodeNamespace may still
        // read null at this point.
        return this.controlNode;
    }

    /**
     * Sends a CameraIQ carrying the quality. A CameraIQ reply goes to onCameraData. An ErrorIQ
     * goes to onCameraError, mapped from its condition name. Any other stanza is ignored. Failures
     * while sending are reported to the listener synchronously, on the caller's thread.
     */
    private void retrieveProperties(final CameraListener listener) {

        CameraIQ iq = new CameraIQ();
        iq.setTo(jid);
        iq.getData().setQuality(quality);

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {

                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    if (packet instanceof CameraIQ) {
                        listener.onCameraData(((CameraIQ) packet).getData());
                    } else if (packet instanceof ErrorIQ) {
                        listener.onCameraError(Error.getErrorType(packet.getError().getCondition().name()));
                    }
                }
            }, new ExceptionCallback() {

                @Override
                public void processException(Exception exception) {
                    listener.onCameraError(Error.getErrorType(exception));
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("Failed send retrieve request: " + e);
            listener.onCameraError(Error.INTERNAL_SERVER_ERROR_CONNECTION_ERROR);
        } catch (InterruptedException e) {
            logger.error("Failed send retrieve request " + e);
            listener.onCameraError(Error.INTERNAL_SERVER_ERROR);
        } catch(Exception e){
            logger.error("Failed send retrieve request " + e);
            listener.onCameraError(Error.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns false if the "event" node cannot be fetched. The PEP listener is registered before
     * subscribing, so no notification that arrives during subscription is lost. A subscribed
     * state, or a policy_violation error, counts as success. Every other outcome, including a
     * pending state, removes the listener and returns false.
     */
    public boolean setCameraEventListener(final CameraListener listener) {

        LeafNode leaf;
        try {
            leaf = (LeafNode) PubSubManager.getInstance(connection, jid).getNode("event");
        } catch (Exception e) {
            return false;
        }

        PEPListener pepListener = new PEPListener() {

            @Override
            public void eventReceived(EntityBareJid from, EventElement event, Message message) {

                // Notifications are passed on only when sent from this camera's JID and addressed
                // to exactly this connection's full JID.
                if (jid.equals(from) && connection.getUser().equals(message.getTo())) {
                    // Items events are the only kind handled; all other node events are ignored.
                    NodeExtension notification = event.getEvent();

                    if (notification instanceof ItemsExtension) {
                        ItemsExtension items = (ItemsExtension) notification;

                        for (ExtensionElement i : items.getItems()) {
                            if (i instanceof PayloadItem) {
                                PayloadItem item = (PayloadItem) i;

                                // Only CameraExtension payloads reach the listener; other payloads
                                // in the same event are skipped.
                                if (item.getPayload() instanceof CameraExtension) {
                                    CameraExtension extension = (CameraExtension) item.getPayload();

                                    listener.onCameraData(extension.getData());
                                }
                            }
                        }
                    }
                }
            }
        };

        PEPManager.getInstanceFor(connection).addPEPListener(pepListener);

        try {
            // Subscribes this connection's full JID, the same value the PEP filter above compares
            // against.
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

        // Removing the listener here means a failed subscription leaves no listener behind. Each
        // successful call adds one more.
        PEPManager.getInstanceFor(connection).removePEPListener(pepListener);

        return false;
    }

    /**
     * Runs in order: properties, Binary from the bid, binary retrieval, endpoint creation, then
     * onCameraStart. An error at any step is forwarded to listener.onError, and the chain stops
     * there.
     */
    public void startReceiving(final Timestamp timestamp, final CameraStartListener listener) {

        retrieveProperties(new CameraListener() {

            @Override
            public void onCameraData(final CameraData cameraData) {

                activeCamera = cameraData;

                String domain = jid.toString().replaceAll(".*@", "");

                try {
                    activeBinary = new Binary(connection, cameraData.getBid(), domain, address);
                } catch (Exception e) {
                    // Every constructor failure is reported as ITEM_NOT_FOUND, whatever its cause.
                    listener.onError(Error.ITEM_NOT_FOUND);
                    return;
                }

                activeBinary.retrieve(new Binary.EventListener() {

                    @Override
                    public void onBinary(final BinaryData binaryData) {

                        Range range = new Range();
                        // A single period starting at the timestamp, with null as its second
                        // argument.
                        range.addPeriod(new Period(timestamp, null));

                        // activeEndpoint is set from the return value right away, before
                        // onEndpoint confirms creation.
                        activeEndpoint = activeBinary.createEndpoint(EndpointData.Direction.OUTBOUND, range, new Endpoint.EventListener() {

                            @Override
                            public void onEndpoint(EndpointData endpointData) {
                                listener.onCameraStart(cameraData, binaryData, endpointData);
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
            public void onCameraError(Error error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Precondition: startReceiving has set activeEndpoint. The range is replaced and the pause
     * flag is cleared. On success the listener gets the cached camera and binary data and the
     * endpoint's own data, not the endpointData argument.
     */
    public void modifyReceiving(final Timestamp timestamp, final CameraStartListener listener) {

        Range range = new Range();
        range.addPeriod(new Period(timestamp, null));

        activeEndpoint.getData().setRange(range);
        activeEndpoint.getData().setPause(false);
        activeEndpoint.modify(new Endpoint.EventListener() {

            @Override
            public void onEndpoint(EndpointData endpointData) {
                listener.onCameraStart(activeCamera, activeBinary.getData(), activeEndpoint.getData());
            }

            @Override
            public void onError(Error error) {
                listener.onError(error);
            }
        });
    }

    public void pauseReceiving(final CameraStartListener listener) {

        // Pausing clears the range as well. modifyReceiving sets a new range and clears the pause
        // flag again.
        activeEndpoint.getData().setRange(null);
        activeEndpoint.getData().setPause(true);
        activeEndpoint.modify(new Endpoint.EventListener() {
            @Override
            public void onEndpoint(EndpointData endpointData) {
                listener.onCameraStart(activeCamera, activeBinary.getData(), activeEndpoint.getData());
            }

            @Override
            public void onError(Error error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Resuming is simply a modify with a new start timestamp, since modifyReceiving already clears
     * the pause flag.
     */
    public void resumeReceiving(final Timestamp timestamp, final CameraStartListener listener) {
        modifyReceiving(timestamp, listener);
    }

    /**
     * The result is only logged, and the active fields are not cleared, so a later modify still
     * targets this endpoint object.
     */
    public void stopReceiving() {
        activeEndpoint.stopReceiving(new Endpoint.EventListener() {

            @Override
            public void onEndpoint(EndpointData endpointData) {
                logger.debug("Stopped receiving from endpoint " + endpointData.getId());
            }

            @Override
            public void onError(Error error) {
                logger.error("Failed endpoint destroy. " + error );
            }
        });
    }

    public String getJid() {
        return jid.toString();
    }

    public CameraData.Quality getQuality() {
        return quality;
    }

    /**
     * Used both for the one-off properties reply and for PubSub pushes from
     * setCameraEventListener.
     */
    public interface CameraListener {

        void onCameraData(CameraData cameraData);

        void onCameraError(Error error);
    }

    public interface CameraStartListener {

        void onError(Error error);

        void onCameraStart(CameraData cameraData, BinaryData binaryData, EndpointData endpointData);
    }
}
