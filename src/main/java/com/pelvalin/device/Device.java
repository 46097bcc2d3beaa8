/*
 * Wraps one device reached over XMPP. Each public call checks its arguments, registers parsers for
 * the feature's element and builds an IQ or pubsub request, then hands it to send. send addresses
 * the request to the device and routes the asynchronous reply or failure to the caller's listener.
 * Pushed changes reach eventReceived only after addStateListener, which subscribe also calls, has
 * registered this object with the connection's PEPManager. The stateListeners map links a node
 * name back to its namespace and listener, and removeListener drops the PEP registration once that
 * map is empty. Parser registration goes through the static ProviderManager, so every Device
 * writes to the same process-wide table.
 */
package com.pelvalin.device;

import com.pelvalin.history.History;
import com.pelvalin.protocol.delegation.DelegateExtensionProvider;
import com.pelvalin.protocol.delegation.DelegateIQ;
import com.pelvalin.protocol.delegation.DelegationData;
import com.pelvalin.protocol.delegation.DelegationExtensionProvider;
import com.pelvalin.protocol.delegation.DelegationIQ;
import com.pelvalin.protocol.delegation.DelegationIQProvider;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceExtension;
import com.pelvalin.protocol.device.DeviceExtensionProvider;
import com.pelvalin.protocol.device.DeviceIQ;
import com.pelvalin.protocol.device.DeviceIQProvider;
import com.pelvalin.protocol.error.Error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smackx.pubsub.SubscribeExtension;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.SubscriptionsExtension;
import org.jivesoftware.smackx.pubsub.UnsubscribeExtension;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side of one device over XMPP. A feature is read with an IQ get of the feature element in its
 * namespace and set with an IQ set carrying its value, passcode and attributes. State changes come as pubsub
 * events of the device's node named after the feature, once subscribed. Delegation goes through the core
 * namespace.
 */
public class Device implements PEPListener {

    /**
     * One logger shared by all Device instances; it records send failures and unsubscribe
     * outcomes.
     */
    private static final Logger logger = LoggerFactory.getLogger(Device.class);

    /**
     * The connection every request goes out on; its user JID is the subscriber identity and the
     * sender of delegation data.
     */
    private final XMPPConnection connection;
    /**
     * Every request's recipient, and the only sender whose PEP events eventReceived accepts.
     */
    private final BareJid jid;
    /**
     * State listeners by feature, each with the namespace it was added for.
     */
    private final Map<String, Map.Entry<String, DeviceStateListener>> stateListeners = new ConcurrentHashMap<>();
    /**
     * True exactly while this object is registered as a PEP listener. Reads and writes happen
     * inside synchronized(this), so concurrent add and remove calls register or unregister at most
     * once.
     */
    private boolean pepListening;

    /**
     * Null arguments are rejected before parsing. A JID that fails stringprep is rethrown as
     * IllegalArgumentException, so callers handle one exception type for every bad argument.
     */
    public Device(XMPPConnection connection, String jid) throws IllegalArgumentException {
        if (connection == null || jid == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_JID.getMessage());
        }
        this.connection = connection;
        try {
            this.jid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(ExceptionMessages.JID_PREP_EXCEPTION.getMessage());
        }
        // These registrations are keyed by element name and namespace in the static
        // ProviderManager. Each new Device registers the same four keys again, replacing the
        // earlier entries rather than adding duplicates.
        ProviderManager.addIQProvider(PubSubElementType.ITEMS.getElementName(), DeviceData.NAMESPACE_DEVICE,
                new DeviceIQProvider());
        ProviderManager.addIQProvider(DelegationData.Type.DELEGATION.getType(), DelegationData.NAMESPACE,
                new DelegationIQProvider());
        ProviderManager.addExtensionProvider(DelegationData.Type.DELEGATION.getType(), DelegationData.NAMESPACE,
                new DelegationExtensionProvider());
        ProviderManager.addExtensionProvider(DelegationData.Type.DELEGATE.getType(), DelegationData.NAMESPACE,
                new DelegateExtensionProvider());
    }

    /**
     * The history of this device.
     */
    public History getHistory() {
        // A new History is built from the bare JID string on each call; nothing is cached here.
        return new History(connection, jid.toString());
    }

    /**
     * Reads one feature. A reply parsed as a DeviceIQ gives its data and the data's own timestamp.
     * Any other reply class means the feature element was not parsed, which is reported as
     * NOT_PARSABLE_STANZA stamped with the local time. Failures from send pass their error list
     * through unchanged.
     */
    public void get(final String feature, final String namespace, final DeviceStateListener listener)
            throws IllegalArgumentException {
        checkFeature(feature, namespace);
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        // Registration happens before sending, so the reply's feature element is parsed into a
        // DeviceIQ that the instanceof check below accepts.
        addProviders(feature, namespace);
        DeviceIQ iq = new DeviceIQ(feature, namespace);
        send(iq, reply -> {
            if (reply instanceof DeviceIQ) {
                DeviceData data = ((DeviceIQ) reply).getData();
                listener.onDeviceState(jid.toString(), namespace, feature, data, data.getTimestamp());
            } else {
                listener.onDeviceError(jid.toString(), namespace, feature,
                        Collections.singletonList(Error.NOT_PARSABLE_STANZA), new Date());
            }
        }, errors -> listener.onDeviceError(jid.toString(), namespace, feature, errors, new Date()));
    }

    /**
     * Reads several features at once; each one comes back to the listener on its own.
     */
    public void get(final List<String> features, final String namespace, final DeviceStateListener listener)
            throws IllegalArgumentException {
        // An empty list is rejected like null. Each feature is checked and registered in turn, so
        // a bad entry throws after the entries before it have been registered, but before anything
        // is sent.
        if (features == null || features.isEmpty()) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_FEATURES.getMessage());
        }
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        for (String feature : features) {
            checkFeature(feature, namespace);
            addProviders(feature, namespace);
        }
        // One IQ carries all the features. For example, ["power", "level"] goes out as a single
        // request, and a reply holding both gives two onDeviceState calls, each named by
        // data.getFeature(). Errors carry a null feature because they belong to the whole request.
        DeviceIQ iq = new DeviceIQ(features, namespace);
        send(iq, reply -> {
            // A reply without a data list is treated the same as an unparsable one.
            if (reply instanceof DeviceIQ && ((DeviceIQ) reply).getDataList() != null) {
                for (DeviceData data : ((DeviceIQ) reply).getDataList()) {
                    listener.onDeviceState(jid.toString(), namespace, data.getFeature(), data, data.getTimestamp());
                }
            } else {
                listener.onDeviceError(jid.toString(), namespace, null,
                        Collections.singletonList(Error.NOT_PARSABLE_STANZA), new Date());
            }
        }, errors -> listener.onDeviceError(jid.toString(), namespace, null, errors, new Date()));
    }

    /**
     * Writes one feature. The passcode may be null, as the shorter overload passes. Success
     * ignores the reply's content, and of several errors only the first reaches onSetError.
     */
    public void set(String feature, String namespace, String passcode, String value, Map<String, String> attributes,
                    final DeviceSetResult result) throws IllegalArgumentException {
        checkFeature(feature, namespace);
        if (result == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        addProviders(feature, namespace);
        DeviceIQ iq = new DeviceIQ(new DeviceData(feature, namespace, passcode, value, attributes, null));
        // Smack IQs default to type get, which is what the reads send. This call turns the request
        // into a change.
        iq.setType(IQ.Type.set);
        send(iq, reply -> result.onSetSuccess(), errors -> result.onSetError(errors.get(0)));
    }

    /**
     * Sets a feature by its value and attributes, with no passcode.
     */
    public void set(String feature, String namespace, String value, Map<String, String> attributes,
                    DeviceSetResult result) throws IllegalArgumentException {
        set(feature, namespace, null, value, attributes, result);
    }

    /**
     * Asks the device whether this connection is subscribed to the feature's node.
     */
    public void isSubscribed(final String feature, String namespace,
                             final DeviceListener.DeviceSubscribeListener listener) throws IllegalArgumentException {
        // Subscription elements are standard pubsub, so no feature providers are registered here.
        // An answer that is not a PubSub, or that holds no subscriptions, gives false rather than
        // an error.
        checkFeature(feature, namespace);
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
        PubSub pubSub = new PubSub(jid, IQ.Type.get, null);
        pubSub.addExtension(new SubscriptionsExtension(feature, null));
        send(pubSub, reply -> {
            boolean subscribed = false;
            SubscriptionsExtension subscriptions = reply instanceof PubSub
                    ? ((PubSub) reply).getExtension(PubSubElementType.SUBSCRIPTIONS) : null;
            if (subscriptions != null && subscriptions.getSubscriptions() != null) {
                for (Subscription subscription : subscriptions.getSubscriptions()) {
                    // The |= keeps true once any entry matches. An entry counts only if it is in
                    // the subscribed state and its JID equals this connection's full user JID, so
                    // a subscription held by another resource of the same account does not count.
                    subscribed |= subscription.getState() == Subscription.State.subscribed
                            && connection.getUser().equals(subscription.getJid());
                }
            }
            listener.onSubscribed(subscribed);
        }, listener::onError);
    }

    /**
     * Subscribes this connection to the feature's node; its events then go to the state listener.
     */
    public void subscribe(final String feature, final String namespace, final DeviceStateListener stateListener,
                          final DeviceListener.DeviceSubscribeListener listener) throws IllegalArgumentException {
        checkFeature(feature, namespace);
        if (stateListener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
        // Without a logged-in user there is no subscriber JID, so the error is reported before any
        // listener is stored or request sent.
        if (connection.getUser() == null) {
            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED));
            return;
        }
        // The listener is stored before the request goes out, so an event published right after
        // the server accepts the subscription is not missed. On failure only this feature's map
        // entry is removed.
        addStateListener(feature, namespace, stateListener);
        PubSub pubSub = new PubSub(jid, IQ.Type.set, null);
        // The node subscribed to is named after the feature, and the subscriber is the full JID of
        // this connection.
        pubSub.addExtension(new SubscribeExtension(connection.getUser().toString(), feature));
        send(pubSub, reply -> listener.onSubscribed(true), errors -> {
            stateListeners.remove(feature);
            listener.onError(errors);
        });
    }

    /**
     * Hands the feature's events to the listener, for a subscription that already stands.
     */
    public void addStateListener(String feature, String namespace, DeviceStateListener listener)
            throws IllegalArgumentException {
        checkFeature(feature, namespace);
        addProviders(feature, namespace);
        // The map holds one entry per feature name. A second call for the same feature replaces
        // the first listener, even when the namespace differs. ConcurrentHashMap makes the put
        // thread-safe without the lock, which only guards pepListening.
        stateListeners.put(feature, new java.util.AbstractMap.SimpleEntry<>(namespace, listener));
        synchronized (this) {
            if (!pepListening) {
                PEPManager.getInstanceFor(connection).addPEPListener(this);
                pepListening = true;
            }
        }
    }

    /**
     * Stops handing on the feature's events and ends the subscription to its node.
     */
    public void removeListener(String feature) {
        // A feature with no listener returns at once, so no unsubscribe request is sent for it.
        if (stateListeners.remove(feature) == null) {
            return;
        }
        synchronized (this) {
            // The PEP listener is dropped only when the last feature goes, because eventReceived
            // serves every feature of this device.
            if (pepListening && stateListeners.isEmpty()) {
                PEPManager.getInstanceFor(connection).removePEPListener(this);
                pepListening = false;
            }
        }
        // When not connected, the local listener state has already been cleared, but no
        // unsubscribe reaches the server.
        if (connection.getUser() == null) {
            logger.warn("Unsubscribing from " + jid + " " + feature + ": not connected");
            return;
        }
        PubSub pubSub = new PubSub(jid, IQ.Type.set, null);
        pubSub.addExtension(new UnsubscribeExtension(connection.getUser().toString(), feature));
        // The unsubscribe outcome is only logged; callers get no callback.
        send(pubSub, reply -> logger.debug("Unsubscribed from " + jid + " " + feature),
                errors -> logger.warn("Unsubscribing from " + jid + " " + feature + ": " + errors));
    }

    /**
     * Sends the device a state that it is to act on as a delegate.
     */
    public void sendDelegationEvent(DeviceData deviceData, final DeviceListener.DelegateListener listener)
            throws IllegalArgumentException {
        // The state being delegated must name its feature. The passed DeviceData is wrapped into a
        // DelegationData, whose from is then set to this client's bare JID.
        if (deviceData == null || deviceData.getFeature() == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_FEATURE.getMessage());
        }
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        DelegationData data = new DelegationData(deviceData);
        if (connection.getUser() == null) {
            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED));
            return;
        }
        data.setFrom(connection.getUser().asBareJid().toString());
        DelegationIQ iq = new DelegationIQ(data);
        iq.setType(IQ.Type.set);
        send(iq, reply -> listener.onFinished(), listener::onError);
    }

    /**
     * Makes the device delegate its control for the period.
     */
    public void activeDelegation(String period, DeviceListener.DelegateListener listener)
            throws IllegalArgumentException {
        // Sends value true with the caller's period through delegate.
        delegate(true, period, listener);
    }

    /**
     * Sends value false with no period through delegate, which throws IllegalArgumentException for
     * a null listener.
     */
    public void deactiveDelegation(DeviceListener.DelegateListener listener) {
        delegate(false, null, listener);
    }

    private void delegate(boolean value, String period, final DeviceListener.DelegateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        }
        // One DelegateIQ of type set carries the on/off value and the period; the reply content is
        // ignored apart from its arrival.
        DelegateIQ iq = new DelegateIQ(new DelegationData(value, period));
        iq.setType(IQ.Type.set);
        send(iq, reply -> listener.onFinished(), listener::onError);
    }

    /**
     * Hands the feature elements of this device's events to the listeners of their features.
     */
    @Override
    public void eventReceived(EntityBareJid from, EventElement event, Message message) {
        // PEPManager calls this for events from every contact, so anything not sent by this
        // device's bare JID is dropped.
        if (!jid.equals(from)) {
            return;
        }
        NodeExtension node = event.getEvent();
        // Only item publications are handed on; other event kinds are ignored.
        if (!(node instanceof ItemsExtension)) {
            return;
        }
        // The node name is the feature key, matching the node that subscribe named after the
        // feature.
        Map.Entry<String, DeviceStateListener> entry = stateListeners.get(node.getNode());
        if (entry == null) {
            return;
        }
        for (ExtensionElement element : ((ItemsExtension) node).getItems()) {
            // Only payload items whose payload was parsed by DeviceExtensionProvider are
            // delivered. The namespace comes from the map entry, that is, the one the listener was
            // added for.
            if (element instanceof PayloadItem && ((PayloadItem) element).getPayload() instanceof DeviceExtension) {
                DeviceData data = ((DeviceExtension) ((PayloadItem) element).getPayload()).getData();
                entry.getValue().onDeviceState(jid.toString(), entry.getKey(), node.getNode(), data,
                        data.getTimestamp());
            }
        }
    }

    /**
     * A callback for a matching reply, letting callers of send pass lambdas.
     */
    private interface Reply {
        void onReply(IQ reply);
    }

    /**
     * A callback for failures. It always receives at least one Error, whether from toErrors or
     * from a single-item list.
     */
    private interface Failure {
        void onError(List<Error> errors);
    }

    /**
     * Sends the request to this device; a reply goes to onReply, an error or no reply to onError.
     */
    private void send(IQ iq, final Reply onReply, final Failure onError) {
        // The recipient is set before the connection check, so it is in place whichever path
        // follows.
        iq.setTo(jid);
        // A request written into the stream before the login has ended breaks its negotiation.
        if (!connection.isAuthenticated()) {
            onError.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED));
            return;
        }
        try {
            // The StanzaIdFilter matches this IQ's stanza id, so only its reply reaches the
            // listener. Smack calls the exception callback with XMPPErrorException for an error
            // reply and with NoResponseException when the reply timeout passes.
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()),
                    new StanzaListener() {
                        @Override
                        public void processStanza(org.jivesoftware.smack.packet.Stanza packet) {
                            // The cast relies on the id filter: the reply to an IQ is itself an
                            // IQ.
                            onReply.onReply((IQ) packet);
                        }
                    },
                    new ExceptionCallback() {
                        @Override
                        public void processException(Exception e) {
                            onError.onError(toErrors(e));
                        }
                    });
        } catch (SmackException.NotConnectedException e) {
            // Failures thrown while handing the stanza to the connection reach the caller through
            // the same onError path as asynchronous ones.
            logger.error("Failed to send to " + jid + ": " + e);
            onError.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED));
        } catch (InterruptedException e) {
            // An interrupted send is reported as INTERRUPTED_CONNECTION.
            onError.onError(Collections.singletonList(Error.INTERRUPTED_CONNECTION));
        }
    }

    /**
     * The device's own errors (elements of its namespace inside the error), else the stanza error's condition.
     */
    private static List<Error> toErrors(Exception e) {
        List<Error> errors = new ArrayList<>();
        if (e instanceof SmackException.NoResponseException) {
            errors.add(Error.NO_RESPONSE);
        } else if (e instanceof XMPPException.XMPPErrorException) {
            XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
            // Every constant with a non-empty stanza-error name is looked up as a child of the
            // error element in the device namespace. All matches are collected in enum order, so
            // an error carrying two such children yields a two-item list.
            for (Error candidate : Error.values()) {
                if (!candidate.getStanzaError().isEmpty()
                        && error.getExtension(candidate.getStanzaError(), DeviceData.NAMESPACE_DEVICE) != null) {
                    errors.add(candidate);
                }
            }
            // When no device-specific child matched, the generic condition name is mapped instead.
            if (errors.isEmpty()) {
                errors.add(Error.getErrorType(error.getCondition().toString()));
            }
        } else {
            // For any other exception, the message text is what getErrorType maps.
            errors.add(Error.getErrorType(e.getMessage()));
        }
        return errors;
    }

    /**
     * The feature is tested first, so a call missing both values reports the feature message.
     */
    private static void checkFeature(String feature, String namespace) throws IllegalArgumentException {
        if (feature == null || feature.isEmpty()) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_FEATURE.getMessage());
        }
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_NAMESPACE.getMessage());
        }
    }

    /**
     * The feature's element parses as a DeviceIQ in a reply and as a DeviceExtension in an event.
     */
    private static void addProviders(String feature, String namespace) {
        // The same element name parses as an IQ in replies and as an extension inside pubsub
        // items. Repeat calls replace the same two entries.
        ProviderManager.addIQProvider(feature, namespace, new DeviceIQProvider());
        ProviderManager.addExtensionProvider(feature, namespace, new DeviceExtensionProvider());
    }
}
