/*
 * Contract for supplying an authentication token asynchronously through a Response callback, and
 * for being told that a given token is invalid.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.Nullable;

public interface AuthenticationTokenProvider {

    public static interface Response {
        public void onToken(@Nullable String token);
        public void onError(Exception error);
    }

    public void onRequestToken(Response response);
    public void onInvalidateToken(String token);
}
