/*
 * Lists the two URL schemes the network code supports. It parses a scheme string
 * case-insensitively and falls back to HTTPS for null or unrecognised input; toString returns the
 * lowercase name.
 */
package com.pelvalin.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvalin.logger.Log;

import java.util.Locale;

/**
 * This is protocol util class
 */

public enum Protocol {
    HTTP,
    HTTPS;

    private static final String TAG = Protocol.class.getName();

    @NonNull
    public static Protocol getProtocol(@Nullable String protocol) {
        if (protocol == null) {
            Log.d(TAG, "[getProtocol] The parameter is null. Return the default HTTPS protocol.");
            return HTTPS;
        }
        // Matching ignores case, so "HTTP" and "http" both give HTTP; anything else, including the
        // string "null", gives HTTPS.
        switch (protocol.toLowerCase(Locale.getDefault())) {
            case "http":
                return HTTP;
            case "https":
                return HTTPS;
            default:
                Log.d(TAG, "[getProtocol] Incorrect parameter name: '" + protocol + "'. " +
                        "Return the default HTTPS protocol.");
                return HTTPS;
        }
    }

    @Override
    public String toString() {
        // HTTPS prints as "https", the same form getProtocol accepts.
        return super.toString().toLowerCase(Locale.getDefault());
    }
}
