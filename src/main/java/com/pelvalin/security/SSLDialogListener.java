package com.pelvalin.security;

/**
 * Used for any SSL/TLS API that required a response with an error dialog type
 */
public interface SSLDialogListener {
    /**
     * Dialog data type to show to get an error dialog
     *
     * @param error Error code dialog type
     */
    void onGetErrorDialog(int error);
}
