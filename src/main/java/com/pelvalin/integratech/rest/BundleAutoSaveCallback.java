/*
 * Reports the result of changing a bundle's autostart state: either an error with the status code,
 * or the success status code itself.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class BundleAutoSaveCallback extends Callback {

    final RESTClient client;
    final RESTClient.BundleModificationAutoSaveReceiver receiver;

    BundleAutoSaveCallback(RESTClient client, RESTClient.BundleModificationAutoSaveReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());

        } else {
            // The receiver gets the raw status code, so it can tell, for example, 200 from 204.
            receiver.onBundleModificationAutoSaveSuccess(response.code());
        }

        // Neither branch reads the body, so it is closed here after the receiver has been notified
        // on either path.
        if (response.body() != null) {
            response.body().close();
        }
    }
}
