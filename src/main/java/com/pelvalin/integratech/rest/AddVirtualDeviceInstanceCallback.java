/*
 * Reports the outcome of adding a virtual device instance. The response body is never read, so on
 * success the receiver gets back the same VirtualDeviceInstanceData that was passed to the
 * constructor.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import com.pelvalin.integratech.data.VirtualDeviceInstanceData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class AddVirtualDeviceInstanceCallback extends Callback {

    final RESTClient client;
    final RESTClient.AddVirtualDeviceInstanceReceiver receiver;
    final VirtualDeviceInstanceData vd;

    AddVirtualDeviceInstanceCallback(RESTClient client, RESTClient.AddVirtualDeviceInstanceReceiver receiver, VirtualDeviceInstanceData vd) {
        this.client = client;
        this.receiver = receiver;
        this.vd = vd;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        // Success depends on the status code alone. vd is the caller's object, not data parsed
        // from the server.
        receiver.onAdded(vd);
    }

}
