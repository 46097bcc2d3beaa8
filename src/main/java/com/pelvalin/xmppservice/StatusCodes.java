package com.pelvalin.xmppservice;

/**
 * Status code that are communicated
 * between {@link ServiceManager}
 * and {@link XMPPService}
 */
@SuppressWarnings("unused")
public enum StatusCodes {
    /**
     * An user successfully logged in to the service
     * and a session started
     */
    LOGGED_IN(0),
    /**
     * An user successfully logged out and
     * the service/session has ended
     */
    LOGGED_OUT(1),
    /**
     * Configuration data was saved
     */
    SAVED(2),
    /**
     * Configuration data was removed
     */
    REMOVED(3),
    /**
     * The login timed out and no connection was made
     */
    LOGIN_TIMED_OUT(4),
    /**
     * An error occurred and a log in attempt failed
     */
    ERROR_LOG_IN_FAILED(10),
    /**
     * A parameter was missing for a log in to be
     * established
     */
    ERROR_MISSING_PARAMETER(11),
    /**
     * The service is already logged in and a new
     * session cannot be created
     */
    ERROR_ALREADY_LOGGED_IN(12),
    /**
     * The service cannot be logged out because
     * it's already logged out
     */
    ERROR_ALREADY_LOGGED_OUT(13),
    /**
     * Unable to start the service
     */
    ERROR_FAILED_TO_START_SERVICE(14),
    /**
     * The supplied parameters are invalid
     */
    ERROR_INVALID_PARAMETERS(15),
    /**
     * Invalid state to perform this operation
     */
    ERROR_INVALID_STATE(16),
    /**
     * Error while saving the account
     */
    ERROR_FAILED_TO_SAVE(17),
    /**
     * A service-related operation timed out
     */
    ERROR_TIMEOUT(18),
    /**
     * Unable to remove the account
     */
    ERROR_FAILED_TO_REMOVE(19),
    /**
     * An unexpected error happened while using the app
     */
    ERROR_UNEXPECTED(30);
    /**
     * This is the int sent as resultCode through the ResultReceiver. Codes 0 to 4 are outcomes and
     * codes from 10 up are errors.
     */
    private final int value;

    StatusCodes(int value) {
        this.value = value;
    }

    /**
     * ServiceManager compares received result codes against this number, not the ordinal, so
     * changing a value changes which branch handles it.
     */
    public int getCode() {
        return value;
    }
}
