/*
 * Reports the outcome of deleting a virtual device instance. Success is decided by the status code
 * alone, and onRemove carries no data.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class RemoveVirtualDeviceInstanceCallback extends Callback {

    final RESTClient client;
    final RESTClient.RemoveVirtualDeviceInstanceReceiver receiver;

    RemoveVirtualDeviceInstanceCallback(RESTClient client, RESTClient.RemoveVirtualDeviceInstanceReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        // The body is not read on either path.
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        // The receiver learns only that the delete succeeded, not which instance was removed.
        receiver.onRemove();
    }

}
