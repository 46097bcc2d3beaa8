/*
 * Maps error strings from server stanzas to a fixed set of error kinds, each carrying the resource
 * id of its user-facing message. getErrorType compares a string exactly against its literal cases
 * and falls back to UNKNOWN_ERROR. getDeviceErrorResult feeds it the stanza error read from a
 * protocol Error object. Callers then resolve getStringId() against the app's string resources to
 * show the message.
 */
package com.pelvalin.xmppservice;

/**
 * This enum class groups the different errors that can occur and surface to the DeviceListener class
 * once an XMPP stanza error has been received from the server.
 */
public enum DeviceErrorType {

    /**
     * Constants built with a second argument record the stanza string that getErrorType also maps
     * back to them. Constants built with only a resource id keep an empty stanzaError, yet several
     * of them are still reachable from getErrorType, for example SUBSCRIPTION_LOST via
     * "subscription-lost".
     */
    SERVICE_UNAVAILABLE(R.string.service_unavailable, "service-unavailable"),
    REMOTE_SERVER_NOT_FOUND(R.string.remote_server_not_found, "remote-server-not-found"),
    SUBSCRIPTION_LOST(R.string.subscription_lost),
    FORBIDDEN(R.string.forbidden, "forbidden"),
    INTERNAL_SERVER_ERROR(R.string.internal_server_error, "internal-server-error"),
    ENDPOINT_FAILED(R.string.endpoint_failed),
    ENDPOINT_COMPLETED(R.string.endpoint_completed),
    BAD_REQUEST(R.string.bad_request),
    INTERNAL_SERVER_ERROR_CONNECTION_ERROR(R.string.internal_server_error_connection_error, "connection-error"),
    INTERNAL_SERVER_ERROR_CONNECTION_LOST(R.string.internal_server_error_connection_lost, "connection-lost"),
    INTERNAL_SERVER_ERROR_INVALID_DATA(R.string.internal_server_error_invalid_data, "invalid-data"),
    INTERNAL_SERVER_ERROR_NOT_ALLOWED(R.string.internal_server_error_not_allowed, "not-allowed"),
    INTERNAL_SERVER_ERROR_NOT_CONNECTED(R.string.internal_server_error_not_connected, "not-connected"),
    INTERNAL_SERVER_ERROR_STATE_UNDEFINED(R.string.internal_server_error_state_undefined, "state-undefined"),
    NOT_AUTHORIZED_PASSCODE_REQUIRED(R.string.not_authorized_passcode_required, "passcode-required"),
    INTERNAL_SERVER_ERROR_NO_BINARY_AVAILABLE(R.string.internal_server_error_no_binary_available),
    UNKNOWN_ERROR(R.string.unknown_error),
    NO_RESULT(R.string.no_result),
    NOT_ACCEPTABLE_BINARY_NOT_FOUND(R.string.error_binary_not_found, "binary-not-found"),
    NOT_ACCEPTABLE_BINARY_EXISTS(R.string.error_binary_exists, "binary-exists"),
    NOT_ACCEPTABLE_ENDPOINT_NOT_FOUND(R.string.error_endpoint_not_found, "endpoint-not-found"),
    NOT_ACCEPTABLE_ENDPOINT_EXISTS(R.string.error_endpoint_exists, "endpoint-exists"),
    NOT_ACCEPTABLE_INVALID_RANGE(R.string.error_invalid_range, "invalid-range"),
    NOT_ACCEPTABLE_BINARY_CLOSED(R.string.error_binary_closed, "binary-closed"),
    NOT_PARSABLE_STANZA(R.string.error_not_parsable_stanza, "not-parsable-stanza"),
    CODEC_NOT_FOUND(R.string.error_codec_not_found, "codec-not-found"),
    INTERRUPTED_CONNECTION(R.string.error_interrupted_connection, "interrupted-connection"),
    MALFORMED_JID(R.string.error_malformed_jid, "malformed-jid"),
    ALREADY_REMOVED(R.string.error_already_removed, "already-removed"),
    /**
     * JID_PREP_EXCEPTION and ILLEGAL_ARGUMENT_JID differ only by hyphen versus underscore,
     * "invalid-jid" and "invalid_jid", so a lookup must match the separator exactly. Every
     * ILLEGAL_ARGUMENT_* entry shares error_jid_preparation, so all of them show the same message
     * text even though the constants differ.
     */
    JID_PREP_EXCEPTION(R.string.error_jid_preparation, "invalid-jid"),
    ILLEGAL_ARGUMENT_JID(R.string.error_jid_preparation, "invalid_jid"),
    ILLEGAL_ARGUMENT(R.string.error_jid_preparation,"invalid-argument"),
    ILLEGAL_ARGUMENT_NAMESPACE(R.string.error_jid_preparation,"invalid-namespace"),
    ILLEGAL_ARGUMENT_FEATURE(R.string.error_jid_preparation,"invalid-feature"),
    ILLEGAL_ARGUMENT_SUBSCRIBE(R.string.error_jid_preparation,"invalid-subscribe-listener"),
    ILLEGAL_ARGUMENT_DEVICE_LISTENER(R.string.error_jid_preparation,"invalid-device-listener"),
    ILLEGAL_ARGUMENT_DEVICE_ERROR_LISTENER(R.string.error_jid_preparation,"invalid-device-error-listener"),
    ILLEGAL_ARGUMENT_HISTORY_LISTENER(R.string.error_jid_preparation,"invalid-history-listener"),
    ILLEGAL_ARGUMENT_UNSUBSCRIBE(R.string.error_jid_preparation,"invalid-unsubscription-listener"),
    ILLEGAL_ARGUMENT_FEATURES(R.string.error_jid_preparation,"invalid-feature-list"),
    ILLEGAL_ARGUMENT_TAG(R.string.error_jid_preparation,"invalid-tag"),
    ITEM_NOT_FOUND(R.string.error_not_found_item,"item-not-found"),
    SUBSCRIPTION_FAILED(R.string.error_subscription),
    NO_RESPONSE(R.string.error_no_response,"no-response");

    /**
     * This is the id of the resource file containing the error description.
     */
    private final int stringId;
    /**
     * Value contained in the 'error' element of the stanza sent by the server
     */
    private String stanzaError = "";

    /**
     * Leaves stanzaError at its field initializer, the empty string.
     */
    DeviceErrorType (int stringId) {
        this.stringId = stringId;
    }

    DeviceErrorType (int stringId, String stanzaError) {
        this.stringId = stringId;
        this.stanzaError = stanzaError;
    }

    /**
     * The id is a string resource, resolved with a Context, e.g.
     * context.getString(type.getStringId()).
     */
    public int getStringId() {
        return this.stringId;
    }

    /**
     * A switch on a String compares with equals, so matching is exact and case-sensitive:
     * "Forbidden" or " forbidden" fall through to UNKNOWN_ERROR. A null argument throws
     * NullPointerException at the switch rather than returning UNKNOWN_ERROR.
     */
    public static DeviceErrorType getErrorType(String stanzaError) {
        switch (stanzaError) {
            case "service-unavailable":
                return SERVICE_UNAVAILABLE;
            case "remote-server-not-found":
                return REMOTE_SERVER_NOT_FOUND;
            // SUBSCRIPTION_FAILED is built without a stanza string, so this case is the only
            // mapping from text to it.
            case "subscription-failed":
                return SUBSCRIPTION_FAILED;
            case "subscription-lost":
                return SUBSCRIPTION_LOST;
            case "forbidden":
                return FORBIDDEN;
            case "endpoint-failed":
                return ENDPOINT_FAILED;
            case "endpoint-completed":
                return ENDPOINT_COMPLETED;
            case "internal-server-error":
                return INTERNAL_SERVER_ERROR;
            case "connection-error":
                return INTERNAL_SERVER_ERROR_CONNECTION_ERROR;
            case "connection-lost":
                return INTERNAL_SERVER_ERROR_CONNECTION_LOST;
            case "invalid-data":
                return INTERNAL_SERVER_ERROR_INVALID_DATA;
            case "not-allowed":
                return INTERNAL_SERVER_ERROR_NOT_ALLOWED;
            case "not-connected":
                return INTERNAL_SERVER_ERROR_NOT_CONNECTED;
            case "state-undefined":
                return INTERNAL_SERVER_ERROR_STATE_UNDEFINED;
            case "passcode-required":
                return NOT_AUTHORIZED_PASSCODE_REQUIRED;
            // INTERNAL_SERVER_ERROR_NO_BINARY_AVAILABLE, NO_RESULT, BAD_REQUEST, ENDPOINT_FAILED
            // and ENDPOINT_COMPLETED also have no stanza string in their constructors and are
            // reached only through these literal cases.
            case "no-binary-available":
                return INTERNAL_SERVER_ERROR_NO_BINARY_AVAILABLE;
            case "no-result":
                return NO_RESULT;
            case "bad-request":
                return BAD_REQUEST;
            case "binary-not-found":
                return NOT_ACCEPTABLE_BINARY_NOT_FOUND;
            case "binary-exists":
                return NOT_ACCEPTABLE_BINARY_EXISTS;
            case "endpoint-not-found":
                return NOT_ACCEPTABLE_ENDPOINT_NOT_FOUND;
            case "endpoint-exists":
                return NOT_ACCEPTABLE_ENDPOINT_EXISTS;
            case "invalid-range":
                return NOT_ACCEPTABLE_INVALID_RANGE;
            case "binary-closed":
                return NOT_ACCEPTABLE_BINARY_CLOSED;
            case "not-parsable-stanza":
                return NOT_PARSABLE_STANZA;
            case "codec-not-found":
                return CODEC_NOT_FOUND;
            case "interrupted-connection":
                return INTERRUPTED_CONNECTION;
            case "malformed-jid":
                return MALFORMED_JID;
            case "already-removed":
                return ALREADY_REMOVED;
            case "invalid-jid":
                return JID_PREP_EXCEPTION;
            case "invalid_jid":
                return ILLEGAL_ARGUMENT_JID;
            case "invalid-argument":
                return ILLEGAL_ARGUMENT;
            case "invalid-namespace":
                return ILLEGAL_ARGUMENT_NAMESPACE;
            case "invalid-feature":
                return ILLEGAL_ARGUMENT_FEATURE;
            case "invalid-subscribe-listener":
                return ILLEGAL_ARGUMENT_SUBSCRIBE;
            case "invalid-device-listener":
                return ILLEGAL_ARGUMENT_DEVICE_LISTENER;
            case "invalid-device-error-listener":
                return ILLEGAL_ARGUMENT_DEVICE_ERROR_LISTENER;
            case "invalid-history-listener":
                return ILLEGAL_ARGUMENT_HISTORY_LISTENER;
            case "invalid-unsubscription-listener":
                return ILLEGAL_ARGUMENT_UNSUBSCRIBE;
            case "invalid-feature-list":
                return ILLEGAL_ARGUMENT_FEATURES;
            case "invalid-tag":
                return ILLEGAL_ARGUMENT_TAG;
            case "item-not-found":
                return ITEM_NOT_FOUND;
            case "no-response":
                return NO_RESPONSE;
        }
        // Reached for any string without a case, including the empty string and codes not listed
        // above; e.g. "timeout" returns UNKNOWN_ERROR.
        return UNKNOWN_ERROR;
    }

    /**
     * Delegates to getErrorType, so an Error whose getStanzaError() returns null leads to the same
     * NullPointerException, and a null error throws before that.
     */
    public static DeviceErrorType getDeviceErrorResult(com.pelvalin.protocol.error.Error error) {
        return getErrorType(error.getStanzaError());
    }
}
