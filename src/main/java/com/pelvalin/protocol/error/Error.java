/*
 * Lists the error kinds the protocol code reports, each tied to the condition string that appears
 * in an error stanza. getErrorType(String) does an exact switch on that text, and a null or
 * unmatched string falls back to UNKNOWN_ERROR. getErrorType(Exception) first pulls a string out
 * of the exception and then delegates to the string version. getStanzaError goes the other way,
 * returning the string stored for a constant.
 */
package com.pelvalin.protocol.error;

public enum Error {
  SERVICE_UNAVAILABLE("service-unavailable"),
  REMOTE_SERVER_NOT_FOUND("remote-server-not-found"),
  SUBSCRIPTION_LOST("subscription-lost"),
  SUBSCRIPTION_FAILED("subscription-failed"),

  BAD_REQUEST("bad-request"),
  ITEM_NOT_FOUND("item-not-found"),
  FORBIDDEN("forbidden"),
  ENDPOINT_FAILED("endpoint-failed"),
  ENDPOINT_COMPLETED("endpoint-completed"),

  INTERNAL_SERVER_ERROR("internal-server-error"),
  INTERNAL_SERVER_ERROR_CONNECTION_ERROR("connection-error"),
  INTERNAL_SERVER_ERROR_CONNECTION_LOST("connection-lost"),
  INTERNAL_SERVER_ERROR_INVALID_DATA("invalid-data"),
  INTERNAL_SERVER_ERROR_NOT_ALLOWED("not-allowed"),
  INTERNAL_SERVER_ERROR_NOT_CONNECTED("not-connected"),
  INTERNAL_SERVER_ERROR_STATE_UNDEFINED("state-undefined"),
  INTERNAL_SERVER_ERROR_NO_BINARY_AVAILABLE("no-binary-available"),

  INVALID_PARAMETER("invalid-parameter"),
  /**
   * Its empty code matches no switch case, and it is the fallback returned for null or unknown
   * input.
   */
  UNKNOWN_ERROR(""),

  NO_RESULT("no-result"),
  NOT_ACCEPTABLE_BINARY_NOT_FOUND("binary-not-found"),
  NOT_ACCEPTABLE_BINARY_EXISTS("binary-exists"),
  NOT_ACCEPTABLE_ENDPOINT_NOT_FOUND("endpoint-not-found"),
  NOT_ACCEPTABLE_ENDPOINT_EXISTS("endpoint-exists"),
  NOT_ACCEPTABLE_INVALID_RANGE("invalid-range"),
  NOT_AUTHORIZED_PASSCODE_REQUIRED("passcode-required"),
  NOT_ACCEPTABLE_BINARY_CLOSED("binary-closed"),

  NOT_PARSABLE_STANZA("not-parsable-stanza"),
  CODEC_NOT_FOUND("codec-not-found"),
  INTERRUPTED_CONNECTION("interrupted-connection"),
  MALFORMED_JID("malformed-jid"),
  ALREADY_REMOVED("already-removed"),
  FEATURE_NOT_IMPLEMENTED("feature-not-implemented"),
  NO_RESPONSE("no-response"),
  POLICY_VIOLATION("policy-violation"),
  VIRT_DEFINITION_UNKNOWN("unknown-definition"),
  VIRT_DEFINITION_INVALID("invalid-definition"),
  VIRT_ARGUMENTS_MISSING("missing-arguments"),
  VIRT_ARGUMENTS_INVALID("invalid-arguments"),
  VIRT_INSTANCE_ACTIVE("instance-active"),
  VIRT_INSTANCE_INACTIVE("instance-inactive");

  Error(String careError) {
    this.stanzaError = careError;
  }

  /**
   * Set once per constant by the constructor and read only through getStanzaError.
   */
  private String stanzaError;

  /**
   * The type that a failed request's exception names: the condition of an error reply (which Smack
   * hands over as an exception with no cause), or else the text of its cause.
   */
  static public Error getErrorType(Exception exception) {
    // An error reply is matched by its condition's toString text, so text reading item-not-found
    // yields ITEM_NOT_FOUND.
    if (exception instanceof org.jivesoftware.smack.XMPPException.XMPPErrorException) {
      return getErrorType(((org.jivesoftware.smack.XMPPException.XMPPErrorException) exception).getXMPPError()
          .getCondition().toString());
    }
    // Any other exception is matched by its cause's message, and no cause or a cause without a
    // message leads to UNKNOWN_ERROR.
    return getErrorType(exception.getCause() == null ? null : exception.getCause().getMessage());
  }

  static public Error getErrorType(String stanzaError) {

    // Checked first because a switch on a null String throws NullPointerException.
    if (stanzaError == null) {
      return UNKNOWN_ERROR;
    }

    switch (stanzaError) {
      case "service-unavailable":
        return SERVICE_UNAVAILABLE;
      case "remote-server-not-found":
        return REMOTE_SERVER_NOT_FOUND;
      case "subscription-lost":
        return SUBSCRIPTION_LOST;

      // Both the underscore and hyphen spellings map to BAD_REQUEST, while getStanzaError still
      // returns the hyphenated form.
      case "bad_request":
      case "bad-request":
        return BAD_REQUEST;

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
      case "no-binary-available":
        return INTERNAL_SERVER_ERROR_NO_BINARY_AVAILABLE;

      // These codes map to constants whose names carry a NOT_ACCEPTABLE or NOT_AUTHORIZED prefix,
      // while the matched string holds only the specific code.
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
      case "passcode-required":
        return NOT_AUTHORIZED_PASSCODE_REQUIRED;
      case "binary-closed":
        return NOT_ACCEPTABLE_BINARY_CLOSED;

      case "item-not-found":
          return ITEM_NOT_FOUND;

      case "codec-not-found":
        return CODEC_NOT_FOUND;
      case "interrupted-connection":
        return INTERRUPTED_CONNECTION;
      case "already-removed":
        return ALREADY_REMOVED;
      case "feature-not-implemented":
        return FEATURE_NOT_IMPLEMENTED;
      case "policy-violation":
        return POLICY_VIOLATION;

      case "unknown-definition":
        return VIRT_DEFINITION_UNKNOWN;
      case "invalid-definition":
        return VIRT_DEFINITION_INVALID;
      case "invalid-arguments":
        return VIRT_ARGUMENTS_INVALID;
      case "missing-arguments":
        return VIRT_ARGUMENTS_MISSING;
      case "instance-active":
        return VIRT_INSTANCE_ACTIVE;
      case "instance-inactive":
        return VIRT_INSTANCE_INACTIVE;
    }

    // Reached by any unmatched text. Constants with no case above, such as SUBSCRIPTION_FAILED,
    // NO_RESULT, NO_RESPONSE or MALFORMED_JID, are never returned by this lookup.
    return UNKNOWN_ERROR;
  }

  /**
   * Returns the code given at declaration, so getErrorType applied to that code gives back the
   * same constant only for constants that have a case in the switch.
   */
  public String getStanzaError() {
    return stanzaError;
  }
}
