/*
 * Enumerates argument-validation failures, each pairing a short id with a human-readable message.
 * Callers such as History pass getMessage() into an IllegalArgumentException, so the message is
 * the text a caller sees while the id stays available through getId().
 */
package com.pelvalin.device;

public enum ExceptionMessages {
	JID_PREP_EXCEPTION("invalid-jid", "Invalid jid."),
	ILLEGAL_ARGUMENT_JID("invalid_jid", "The provided jid is invalid."),
	ILLEGAL_ARGUMENT("invalid-argument", "The provided argument is invalid."),
	ILLEGAL_ARGUMENT_NAMESPACE("invalid-namespace", "The provided namespace is invalid."),
	ILLEGAL_ARGUMENT_FEATURE("invalid-feature", "The provided feature is invalid."),
	ILLEGAL_ARGUMENT_SUBSCRIBE("invalid-subscribe-listener", "The provided subscription listener is invalid."),
	ILLEGAL_ARGUMENT_DEVICE_LISTENER("invalid-device-listener", "The provided device listener is invalid."),
	ILLEGAL_ARGUMENT_DEVICE_ERROR_LISTENER("invalid-device-error-listener", "The provided device error listener is invalid."),
	ILLEGAL_ARGUMENT_HISTORY_LISTENER("invalid-history-listener", "The provided history listener is invalid."),
	ILLEGAL_ARGUMENT_UNSUBSCRIBE("invalid-unsubscription-listener", "The provided unsubscription listener is invalid."),
	ILLEGAL_ARGUMENT_FEATURES("invalid-feature-list", "The provided feature list is invalid."),
	ILLEGAL_ARGUMENT_TAG("invalid-tag", "The provided tag is invalid.");

	/**
	 * Both fields are assigned once by the constructor for every constant and only read
	 * afterwards.
	 */
	private String message = "";
	private String id = "";

	/**
	 * Enum constructors are implicitly private; each constant above gives the id first and the
	 * message second, the reverse of the field order here.
	 */
	ExceptionMessages(final String id, final String message) {
		this.message = message;
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public String getId() {
		return id;
	}
}
