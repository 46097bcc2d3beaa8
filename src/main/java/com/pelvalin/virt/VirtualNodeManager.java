/*
 * Sends XMPP IQ requests to virtual nodes to read a feature's parameter definition, read an
 * instance's state and arguments, and create, destroy, reconfigure or activate/deactivate an
 * instance. Each public method first rejects a null listener with an exception, registers the IQ
 * provider for the element it expects back under the urn:hermess:virt namespace, builds an IQ
 * addressed to the given JID and sends it over one shared connection with a callback matched by
 * stanza id. The method returns before the reply arrives; the listener later gets either its
 * result callback or onError with a list of Error values. Input and send failures go to the same
 * onError path synchronously, and callback exceptions are turned into error lists by
 * parseException.
 */
package com.pelvalin.virt;

import com.pelvalin.device.DeviceListener;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.protocol.virt.InstanceIQProvider;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.protocol.virt.ParametersIQ;
import com.pelvalin.protocol.virt.ParametersIQProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds no per-request state beyond the connection, so one instance can issue several requests,
 * each tracked only by its own stanza id filter and listener.
 */
public class VirtualNodeManager {

    /**
     * Receives the parameter list of a definition reply from retrieveDefinitionParameters;
     * failures arrive through the inherited DeviceListener error callback.
     */
    public interface DefinitionListener extends DeviceListener {

        void onDefinition(List<Parameter> parameters);
    }

    /**
     * Receives the state, the definition (passed as id), the arguments and the full sender JID
     * string of an instance reply from retrieveInstance.
     */
    public interface InstanceListener extends DeviceListener {

        void onInstance(InstanceIQ.State state, String id, List<Argument> arguments, String jid);
    }

    /**
     * Receives the id read from the creation reply and the domain part of the replying JID from
     * createInstance.
     */
    public interface AddListener extends DeviceListener {

        void onAdded(String id, String jid);
    }

    /**
     * Used by destroyInstance, changeArguments and changeState, where success carries no data.
     */
    public interface OperationListener extends DeviceListener {

        void onSuccess();
    }

    /**
     * Read once when the manager is constructed, so every request of this instance uses the
     * connection the transport held at that moment.
     */
    private XMPPConnection connection = XMPPTransport.getInstance().get();

    public static final String URL_NOTIFY = "/rest/device_notifications/notify";

    public static final String HTTP_POST = "POST";

    public static final String DEVICE_JID = "device_jid";
    public static final String DEVICE_FEATURE = "device_feature";
    public static final String TOKEN = "token";
    public static final String FEATURE_LABEL = "feature_label";
    public static final String VIEW_ID = "view_id";
    public static final String HTTP_URL = "http_url";
    public static final String HTTP_HEADERS = "http_headers";
    public static final String HTTP_METHOD = "http_method";
    public static final String HTTP_DATA = "http_data";

    /**
     * Method to retrieve the definition information from a virtual feature
     *
     * @param jid      The JID of the instance
     * @param listener The listener
     * @throws IllegalArgumentException
     */
    public void retrieveDefinitionParameters(final String jid, final DefinitionListener listener) throws IllegalArgumentException {
        // A null listener is the only input that throws; every later problem is reported through
        // the listener.
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        // Registering before sending lets a parameters element in this namespace be parsed into a
        // ParametersIQ; without it the reply would not match that branch below and would be
        // reported as an internal server error.
        ProviderManager.addIQProvider("parameters", "urn:hermess:virt", new ParametersIQProvider());

        // A null or empty JID is reported as MALFORMED_JID instead of being passed to JidCreate.
        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        ParametersIQ iq = new ParametersIQ();
        try {
            // bareFrom drops any resource part, so "node@host/res" is addressed as "node@host"; a
            // stringprep failure becomes MALFORMED_JID.
            iq.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        iq.setType(IQ.Type.get);

        try {
            // The filter accepts only the reply carrying this request's stanza id; the exception
            // callback runs instead if no such reply arrives within the connection's reply
            // timeout.
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    // An error reply is mapped by its XMPP condition name through
                    // Error.getErrorType, keeping the server's reason.
                    if (stanza instanceof ErrorIQ)
                        listener.onError(Collections.singletonList(Error.getErrorType(((ErrorIQ) stanza).getError().getCondition().toString())));
                    else if (stanza instanceof ParametersIQ) {
                        ParametersIQ parametersIQ = (ParametersIQ) stanza;
                        // A parsed ParametersIQ can still carry the error type; it is reported as
                        // an internal server error without its condition.
                        if(parametersIQ.getType() == IQ.Type.error) {
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                            return;
                        }

                        Object resultIQ = stanza;
                        if (resultIQ instanceof ParametersIQ) {
                            // Hands the parsed parameter list to the listener as it was built by
                            // ParametersIQProvider.
                            listener.onDefinition(parametersIQ.getParameters());
                        } else
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                    } else
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    // Timeouts and server error exceptions are translated into Error values by
                    // parseException.
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            // Runs synchronously on the caller's thread when sending itself fails; the exception
            // message is mapped through getErrorType, and no callback will follow.
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * Method to retrieve the instance information from a virtual node and
     * optional its arguments
     *
     * @param jid      The JID of the instance
     * @param listener The listener
     * @throws IllegalArgumentException
     */
    public void retrieveInstance(final String jid, final InstanceListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        // The reply is expected as an instance element, so InstanceIQProvider must be registered
        // before the send for it to arrive as an InstanceIQ.
        ProviderManager.addIQProvider("instance", "urn:hermess:virt", new InstanceIQProvider());

        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        InstanceIQ iq = new InstanceIQ();
        try {
            // Same bare-JID addressing as the definition request; a stringprep failure stops
            // before anything is sent.
            iq.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        iq.setType(IQ.Type.get);

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    if (stanza instanceof ErrorIQ)
                        listener.onError(Collections.singletonList(Error.getErrorType(((ErrorIQ) stanza).getError().getCondition().toString())));
                    else if (stanza instanceof InstanceIQ) {
                        InstanceIQ instanceIQ = (InstanceIQ) stanza;
                        if(instanceIQ.getType() == IQ.Type.error) {
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                            return;
                        }
                        // The definition value is passed in the id position and the sender is
                        // given as its full JID string, including any resource.
                        listener.onInstance(instanceIQ.getState(), instanceIQ.getDefinition(), instanceIQ.getArguments(), stanza.getFrom().toString());
                    } else
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * Method to create a new instance of a virtual node with a specific configuration
     *
     * @param jid       The JID of the virtual node
     * @param arguments The arguments of the definition
     * @param listener  The listener
     * @throws IllegalArgumentException
     */
    public void createInstance(String jid, ArrayList<Argument> arguments, final AddListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        // Arguments are checked before the JID, so a call with both null reports
        // INVALID_PARAMETER; an empty list is allowed and sends no arguments.
        if (arguments == null) {
            listener.onError(Collections.singletonList(Error.INVALID_PARAMETER));
            return;
        }

        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        InstanceIQ iq = new InstanceIQ();
        try {
            // Unlike the other methods, the JID string is set directly without bareFrom, so a
            // resource part is kept, and any exception here is reported as MALFORMED_JID.
            iq.setTo(jid);
        } catch (Exception e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        iq.setType(IQ.Type.set);
        // A newly created instance is always requested in the ACTIVE state.
        iq.setAction(InstanceIQ.Action.CREATE);
        iq.setState(InstanceIQ.State.ACTIVE);
        // The definition is the text before the first '@', e.g. "sensor@virt" gives "sensor"; a
        // JID without '@' uses the whole string.
        String[] elements = jid.split("@");
        iq.setDefinition(elements[0]);
        // Adds the caller's Argument objects themselves to the request, in list order.
        for (int i = 0; i < arguments.size(); i++)
            iq.getArguments().add(arguments.get(i));

        // Registered after the request is built but still before sending, which is all the reply
        // parsing needs.
        ProviderManager.addIQProvider("instance", "urn:hermess:virt", new InstanceIQProvider());

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    if (stanza instanceof ErrorIQ)
                        listener.onError(Collections.singletonList(Error.getErrorType(((ErrorIQ) stanza).getError().getCondition().toString())));
                    else if (stanza instanceof InstanceIQ) {
                        InstanceIQ iq = (InstanceIQ) stanza;
                        if(iq.getType() == IQ.Type.error) {
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                            return;
                        }
                        // Reports the id read from the reply and only the domain of the sender,
                        // e.g. a reply from "x@virt/r" gives "virt".
                        listener.onAdded(iq.getId(), stanza.getFrom().asDomainBareJid().toString());
                    } else
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * Method to destroy an instance of a virtual node(uninstall)
     *
     * @param jid      The JID of the virtual node
     * @param listener The listener
     * @throws IllegalArgumentException
     */
    public void destroyInstance(String jid, final OperationListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        // The provider is registered even though success here is expected as an empty result, so
        // an instance-shaped reply is still parsed but falls to the internal error branch.
        ProviderManager.addIQProvider("instance", "urn:hermess:virt", new InstanceIQProvider());

        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        InstanceIQ iq = new InstanceIQ();
        try {
            iq.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        iq.setType(IQ.Type.set);
        // Only the DESTROY action is set; no state or arguments are sent.
        iq.setAction(InstanceIQ.Action.DESTROY);

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    if (stanza instanceof ErrorIQ)
                        listener.onError(Collections.singletonList(Error.getErrorType(((ErrorIQ) stanza).getError().getCondition().toString())));
                    else if (stanza instanceof EmptyResultIQ) {
                        EmptyResultIQ iq = (EmptyResultIQ) stanza;
                        if(iq.getType() == IQ.Type.error)
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                        else
                            listener.onSuccess();
                    } else
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * Method to change arguments to the instance of a virtual node
     *
     * @param jid       The JID of the virtual node
     * @param arguments The arguments to be changed
     * @param listener  The listener
     * @throws IllegalArgumentException
     */
    public void changeArguments(String jid, List<Argument> arguments, final OperationListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        ProviderManager.addIQProvider("instance", "urn:hermess:virt", new InstanceIQProvider());

        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        // A null or empty argument list is refused as ITEM_NOT_FOUND, whereas createInstance
        // accepts an empty list and uses INVALID_PARAMETER for null.
        if (arguments == null || arguments.isEmpty()) {
            listener.onError(Collections.singletonList(Error.ITEM_NOT_FOUND));
            return;
        }

        InstanceIQ iq = new InstanceIQ();
        try {
            iq.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        // No action or state is set, so the request carries only the replacement arguments.
        iq.setType(IQ.Type.set);

        // Each argument is rebuilt from its name and value, so the request holds its own Argument
        // objects rather than the caller's.
        for (int i = 0; i < arguments.size(); i++)
            iq.getArguments().add(new Argument(arguments.get(i).getName(), arguments.get(i).getValue()));

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    // Any reply without an error element counts as success whatever its type, and
                    // any error element is reported as INTERNAL_SERVER_ERROR rather than by its
                    // condition.
                    if (stanza.getError() != null)
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                    else
                        listener.onSuccess();
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * Method to change the state(active/inactive) to the instance of a virtual node
     *
     * @param jid      The JID of the virtual node
     * @param active   Boolean to indicate the state of the instance
     * @param listener The listener
     * @throws IllegalArgumentException
     */
    public void changeState(String jid, boolean active, final OperationListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException("The listener can not be null!");

        ProviderManager.addIQProvider("instance", "urn:hermess:virt", new InstanceIQProvider());

        if (jid == null || jid.isEmpty()) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }

        InstanceIQ iq = new InstanceIQ();
        try {
            iq.setTo(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            listener.onError(Collections.singletonList(Error.MALFORMED_JID));
            return;
        }
        iq.setType(IQ.Type.set);
        // The boolean selects one of the two states sent; no action is set, so the request changes
        // only the state.
        if (active)
            iq.setState(InstanceIQ.State.ACTIVE);
        else
            iq.setState(InstanceIQ.State.INACTIVE);

        try {
            connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()), new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    if (stanza instanceof ErrorIQ)
                        listener.onError(Collections.singletonList(Error.getErrorType(((ErrorIQ) stanza).getError().getCondition().toString())));
                    else if (stanza instanceof EmptyResultIQ) {
                        EmptyResultIQ iq = (EmptyResultIQ) stanza;
                        if(iq.getType() == IQ.Type.error)
                            listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                        else
                            listener.onSuccess();
                    } else
                        listener.onError(Collections.singletonList(Error.INTERNAL_SERVER_ERROR));
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    parseException(listener, exception);
                }
            });
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }

    /**
     * This method parses the XMPP exception received from the server if possible and reports
     * the resulting errors to the listener, otherwise it reports the message from the exception.
     *
     * @param listener The listener that receives the errors
     * @param e        An exception occurred while performing an operation
     */
    private void parseException(DeviceListener listener, Exception e) {
        // The condition becomes the first entry so the listener always sees the general cause
        // before any namespace-specific detail.
        if (e instanceof XMPPException.XMPPErrorException) {  //Error code from a service
            ArrayList<Error> errorList = new ArrayList<>();
            XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
            errorList.add(Error.getErrorType(error.getCondition().toString()));

            // Each known element name from VirtualErrorElement is looked up as an extension in
            // this namespace and appended when present, e.g. a "bad-request" condition with one
            // matching element yields a list of two Errors, in getErrors order.
            for (String errElement : VirtualErrorElement.getErrors()) {
                ExtensionElement element = error.getExtension(errElement, "urn:hermess:virt");
                if (element != null)
                    errorList.add(Error.getErrorType(element.getElementName()));
            }

            listener.onError(errorList);
        } else if (e instanceof SmackException.NoResponseException) {  //Error code from the client
            // Raised when the reply did not arrive within the connection's reply timeout, so it
            // maps to NO_RESPONSE rather than a server error.
            listener.onError(Collections.singletonList(Error.NO_RESPONSE));
        } else {
            // Any other exception is mapped from its message text through getErrorType.
            listener.onError(Collections.singletonList(Error.getErrorType(e.getMessage())));
        }
    }
}
