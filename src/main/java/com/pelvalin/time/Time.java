/*
 * Talks to one XMPP domain about its time: it reads the time with an IQ get, changes it with an IQ
 * set, and follows changes through a pubsub subscription to the event/time node. Every request
 * first registers the time parsers and is then sent with a callback filtered on its own stanza id,
 * so replies and timeouts reach the caller's listener asynchronously, while send failures reach
 * that listener synchronously. subscribe adds the time listener to a shared set and registers this
 * object with the connection's PEPManager, after which eventReceived passes each pushed time item
 * to every stored listener. unsubscribe removes the PEP registration again.
 */
package com.pelvalin.time;

import com.pelvalin.device.ExceptionMessages;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.time.TimeData;
import com.pelvalin.protocol.time.TimeExtension;
import com.pelvalin.protocol.time.TimeExtensionProvider;
import com.pelvalin.protocol.time.TimeIQ;
import com.pelvalin.protocol.time.TimeIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SubscribeExtension;
import org.jivesoftware.smackx.pubsub.UnsubscribeExtension;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Time implements PEPListener{

    private final static Logger logger = LoggerFactory.getLogger(Time.class);

    /**
     * Pubsub node name used by both the subscribe request and the unsubscribe request.
     */
    private final static String KEY_EVENT_TIME = "event/time";


    private XMPPConnection connection;
    private String userJid;
    private String domain;
    /**
     * Listeners notified by eventReceived; subscribe creates the set before it registers this
     * object with PEPManager, and each listener is held once.
     */
    private Set<TimeListener> timeListeners;

    /**
     * Either argument being null is rejected before any state is set.
     */
    public Time(XMPPConnection connection, String domain)throws IllegalArgumentException{
        if(connection == null || domain == null){
            throw new IllegalArgumentException();
        }

        // Complete data content
        this.connection = connection;
        this.domain = domain;
        // Captured once here and used as the subscriber JID in both subscribe and unsubscribe
        // requests.
        this.userJid = connection.getUser().toString();
    }


    @Override
    public void eventReceived(EntityBareJid entityBareJid, EventElement eventElement, Message message) {
        // Only events addressed to this connection's user and coming from the configured domain
        // are handled; all others are ignored without notice.
        if(this.connection.getUser().equals(message.getTo())) {
            if (entityBareJid.equals(this.domain)) {
                NodeExtension node = eventElement.getEvent();

                if (node instanceof ItemsExtension) {
                    ItemsExtension ie = (ItemsExtension) node;

                    // List error
                    List<Error> errorList = new ArrayList<>();

                    // Verify all the items
                    for (ExtensionElement pe : ie.getItems()) {
                        // Items that are not payload items are skipped without any report.
                        if (pe instanceof PayloadItem) {
                            PayloadItem pi = (PayloadItem) pe;

                            if (pi.getPayload() instanceof TimeExtension) {
                                TimeExtension te = (TimeExtension) pi.getPayload();

                                // Each time payload reaches every listener at once, before any
                                // collected errors are reported.
                                for (TimeListener listener : this.timeListeners) {
                                    listener.onTime(this.domain, te.getData());
                                }
                            } else {
                                // The unexpected payload's element name is mapped to an Error
                                // through Error.getErrorType.
                                errorList.add(Error.getErrorType(pi.getPayload().getElementName()));
                            }
                        }
                    }

                    // Notify all the error
                    if (!errorList.isEmpty()) {
                        for (TimeListener listener : this.timeListeners) {
                            listener.onError(this.domain, errorList);
                        }
                    }
                }
            }
        }
    }

    public void getTime(final TimeListener timeListener) throws IllegalArgumentException {
        if (timeListener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
        } else {
            // Registers the parsers on every call, so the reply parses into a TimeIQ.
            this.addProviders();

            // Forge the stanza to ask for information
            final TimeIQ timeIQ = new TimeIQ();
            try {
                // A domain that fails stringprep makes getTime throw to the caller before anything
                // is sent.
                timeIQ.setTo(JidCreate.bareFrom(this.domain));
            } catch (XmppStringprepException e) {
                throw new IllegalArgumentException(ExceptionMessages.JID_PREP_EXCEPTION.getMessage());
            }

            try {
                // The reply with this IQ's id goes to the stanza listener; a timeout or an error
                // exception goes to the exception callback.
                this.connection.sendStanzaWithResponseCallback(timeIQ, new StanzaIdFilter(timeIQ.getStanzaId()),
                        new StanzaListener() {
                            @Override
                            public void processStanza(Stanza stanza)
                                    throws SmackException.NotConnectedException, InterruptedException {
                                // Parse response in order to result for the listener
                                if (stanza instanceof TimeIQ) {
                                    TimeIQ timeIQ1 = (TimeIQ) stanza;
                                    XMPPError xmppError = timeIQ1.getError();
                                    // A TimeIQ counts as an error only when its condition has
                                    // non-empty text; otherwise its data is delivered as the time.
                                    if (xmppError != null &&
                                            xmppError.getCondition() != null &&
                                            !xmppError.getCondition().toString().isEmpty()) {
                                        List<Error> errorList = new ArrayList<>();
                                        errorList.add(Error.getErrorType(xmppError.getCondition().toString()));
                                        timeListener.onError(domain, errorList);
                                    } else {
                                        timeListener.onTime(domain, timeIQ1.getData());
                                    }
                                } else if (stanza instanceof  ErrorIQ) {
                                    List<Error> errorList = new ArrayList<>();
                                    // Tests every Error value. A value matches if an extension
                                    // named after its stanza error exists in the time namespace,
                                    // or if the condition's name or text equals that stanza error.
                                    // Several values can match, and onError is called even when
                                    // the list is empty.
                                    for(Error error : Error.values()) {
                                        if (stanza.getError().getExtension(error.getStanzaError(), "urn:hermess:time") != null) {
                                            errorList.add(error);

                                        } else {
                                            if (stanza.getError().getCondition() != null) {
                                                if (stanza.getError().getCondition().name().equals(error.getStanzaError())
                                                        || stanza.getError().getCondition().toString().equals(error.getStanzaError())) {
                                                    errorList.add(error);
                                                }
                                            }
                                        }
                                    }
                                    timeListener.onError(domain, errorList);

                                } else {
                                    // Any other stanza type is reported as not parsable.
                                    List<Error> errorList = new ArrayList<>();
                                    errorList.add(Error.NOT_PARSABLE_STANZA);
                                    timeListener.onError(domain, errorList);
                                }
                            }
                        }, new ExceptionCallback() {
                            @Override
                            public void processException(Exception e) {
                                // Timeouts map to NO_RESPONSE, error replies map through their
                                // condition text, and any other exception maps through its
                                // message.
                                if (e instanceof SmackException.NoResponseException) {
                                    timeListener.onError(domain, Arrays.asList(Error.NO_RESPONSE));
                                } else if (e instanceof XMPPException.XMPPErrorException) {
                                    timeListener.onError(domain, Arrays.asList(Error.getErrorType(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition().toString())));
                                } else {
                                    timeListener.onError(domain, Arrays.asList(Error.getErrorType(e.getMessage())));
                                }
                            }
                        });
            } catch (SmackException.NotConnectedException e) {
                logger.error("Failed send state request");
                List<Error> errorList = new ArrayList<>();
                errorList.add(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
                timeListener.onError(this.domain, errorList);

            } catch (InterruptedException e) {
                List<Error> errorList = new ArrayList<>();
                errorList.add(Error.INTERRUPTED_CONNECTION);
                timeListener.onError(this.domain, errorList);
            }
        }
    }


    /**
     * Sends the given timestamp in an IQ of type set; the reply is reported to setListener either
     * as a single error or as success.
     */
    public void setTime(Timestamp time,
                        final TimeSetListener setListener) throws IllegalArgumentException {

        this.addProviders();

        TimeIQ timeIQ = new TimeIQ();
        // The value goes into the IQ's data object before the IQ is addressed and typed.
        timeIQ.getData().setValue(time);
        try {
            timeIQ.setTo(JidCreate.bareFrom(this.domain));
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(ExceptionMessages.JID_PREP_EXCEPTION.getMessage());
        }

        timeIQ.setType(IQ.Type.set);

        try {
            this.connection.sendStanzaWithResponseCallback(timeIQ, new StanzaIdFilter(timeIQ.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
                    XMPPError xmppError = stanza.getError();

                    if (xmppError != null) {
                        // Walks the Error values in declaration order and stops at the first
                        // match. An extension in the time namespace reports that value directly,
                        // while a matching condition name is reported through Error.getErrorType
                        // of that name.
                        for (Error error : Error.values()) {
                            if (xmppError.getExtension(error.getStanzaError(), "urn:hermess:time") != null) {
                                setListener.onError(error);
                                return;
                            } else {
                                if (xmppError.getCondition() != null) {
                                    if (xmppError.getCondition().name().equals(error.getStanzaError())) {
                                        setListener.onError(Error.getErrorType(xmppError.getCondition().name()));
                                        return;
                                    }
                                }
                            }
                        }
                        // Reached only when an error is present and no Error value matched it.
                        setListener.onError(Error.UNKNOWN_ERROR);

                    } else {
                        // Any reply without an error counts as success.
                        setListener.onSuccess(true);
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception e) {
                    if(e instanceof SmackException.NoResponseException) {
                        setListener.onError(Error.NO_RESPONSE);
                    } else if (e instanceof XMPPException.XMPPErrorException) {
                        setListener.onError(Error.getErrorType(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition().toString()));
                    } else {
                        setListener.onError(Error.getErrorType(e.getMessage()));

                    }
                }
            });
        } catch (SmackException.NotConnectedException e) {
            logger.error("[doSubscribe] stanza send failed: " + e);

            setListener.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);

        } catch (InterruptedException e) {
            logger.error("[doSubscribe] stanza send failed: " + e);

            setListener.onError(Error.INTERRUPTED_CONNECTION);
        }
    }

    public void subscribe(final TimeListener timeListener,
                          final TimeSubscribeListener subscribeListener) {
        // add listener
        if(timeListeners == null){
            this.timeListeners = new HashSet<>();
        }


        // Because a set ignores duplicates, subscribing the same listener twice still notifies it
        // once per event.
        this.timeListeners.add(timeListener);

        this.addProviders();

        PubSub pubSub = new PubSub();
        try {
            // Uses JidCreate.from, whereas the time IQs use bareFrom.
            pubSub.setTo(JidCreate.from(domain));
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(ExceptionMessages.JID_PREP_EXCEPTION.getMessage());
        }
        pubSub.setType(IQ.Type.set);

        // Asks for this user to be subscribed to the event/time node on the domain.
        SubscribeExtension subscribe = new SubscribeExtension(this.userJid, KEY_EVENT_TIME);
        pubSub.addExtension(subscribe);

        // The PEP listener is registered before the request is sent, so events can arrive before
        // the subscription is confirmed.
        PEPManager pepManager = PEPManager.getInstanceFor(this.connection);
        pepManager.addPEPListener(this);

        try {
            connection.sendStanzaWithResponseCallback(pubSub, new StanzaIdFilter(pubSub.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
                    // A policy_violation error is handled like success, which is reported as
                    // onSubscribe(false); any other error is reduced to its condition name and
                    // mapped to one Error.
                    if (stanza.getError() != null && stanza.getError().getCondition() != XMPPError.Condition.policy_violation) {
                        List<Error> errorList = new ArrayList<>();
                        errorList.add(Error.getErrorType(stanza.getError().getCondition().name()));
                        subscribeListener.onError(errorList.get(0));
                    } else {
                        subscribeListener.onSubscribe(false);
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception e) {
                    if(e instanceof SmackException.NoResponseException) {
                        subscribeListener.onError(Error.NO_RESPONSE);
                    } else if (e instanceof XMPPException.XMPPErrorException) {
                        subscribeListener.onError(Error.getErrorType(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition().toString()));
                    } else {
                        subscribeListener.onError(Error.getErrorType(e.getMessage()));
                    }
                }
            });

        } catch (SmackException.NotConnectedException e) {
            logger.error("[doSubscribe] stanza send failed: " + e);

            subscribeListener.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);

        } catch (InterruptedException e) {
            logger.error("[doSubscribe] stanza send failed interrupted: " + e);

            subscribeListener.onError(Error.INTERRUPTED_CONNECTION);
        }

    }

    /**
     * A null listener is rejected; the request mirrors subscribe, but with an unsubscribe
     * extension.
     */
    public void unsubscribe(final TimeSubscribeListener unsubscribeListener) throws IllegalArgumentException  {
        if(unsubscribeListener == null){
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_UNSUBSCRIBE.getMessage());
        }
        else{
            PubSub pubSub = new PubSub();
            pubSub.setType(IQ.Type.set);

            try {
                pubSub.setTo(JidCreate.from(this.domain));
            } catch (XmppStringprepException e) {
                logger.error("Failed to parse device domain " + this.domain);
                throw new IllegalArgumentException(ExceptionMessages.JID_PREP_EXCEPTION.getMessage());
            }

            UnsubscribeExtension subscribe = new UnsubscribeExtension(this.userJid, KEY_EVENT_TIME);
            pubSub.addExtension(subscribe);

            final StanzaListener responseListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    logger.error("[doUnsubscribe] response received: " + stanza.toXML());
                    if (stanza.getError() != null) {
                        unsubscribeListener.onError(Error.getErrorType(stanza.getError().getCondition().name()));
                    } else {
                        unsubscribeListener.onSubscribe(false);
                    }
                }
            };

            try {
                // No exception callback is passed, so only a received reply reaches
                // unsubscribeListener.
                this.connection.sendStanzaWithResponseCallback(pubSub, new StanzaIdFilter(pubSub.getStanzaId()), responseListener);

            } catch (SmackException.NotConnectedException e) {
                logger.error("[doSubscribe] stanza send failed: " + e);

                unsubscribeListener.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);

            } catch (InterruptedException e) {
                logger.error("[doSubscribe] stanza send failed interrupted: " + e);

                unsubscribeListener.onError(Error.INTERRUPTED_CONNECTION);
            }

            // Runs right after the request is sent, whatever the reply turns out to be; listeners
            // already stored in the set stay there.
            PEPManager pepManager = PEPManager.getInstanceFor(this.connection);
            pepManager.removePEPListener(this);
        }

    }

    /**
     * Receives a one-off reply from getTime and also every pushed event once subscribed; errors
     * arrive as a list.
     */
    public interface TimeListener {

        void onTime(String domain, TimeData time);

        void onError(String domain,  List<Error> errorList);
    }

    public interface TimeSetListener {
        void onSuccess(Boolean result);

        void onError(Error error);
    }

    /**
     * Shared by subscribe and unsubscribe, and both report success as onSubscribe(false).
     */
    public interface TimeSubscribeListener {
        void onSubscribe(Boolean result);

        void onError(Error error);
    }


    /**
     * Registers, in the global ProviderManager, parsers for the time element in the
     * urn:hermess:time namespace, as an IQ and as an extension. This lets replies parse into
     * TimeIQ and pubsub payloads into TimeExtension, the types the callbacks check for.
     */
    private void addProviders(){
        ProviderManager.addIQProvider("time", "urn:hermess:time", new TimeIQProvider());
        ProviderManager.addExtensionProvider("time", "urn:hermess:time", new TimeExtensionProvider());
    }
}
