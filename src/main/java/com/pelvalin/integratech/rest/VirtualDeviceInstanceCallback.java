/*
 * Parses a JSON object reply from the virtual instances path into a VirtualDeviceInstance for a
 * VirtualDeviceInstanceReceiver. Unlike the definition callbacks, its failure test also goes
 * through handleExpiredStateIfNeeded, and its error message comes from the network response.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import com.pelvalin.integratech.data.VirtualDeviceInstance;
import com.pelvalin.logger.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class VirtualDeviceInstanceCallback extends Callback {

    final RESTClient client;
    final RESTClient.VirtualDeviceInstanceReceiver receiver;

    VirtualDeviceInstanceCallback(RESTClient client, RESTClient.VirtualDeviceInstanceReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        // The call and the exception are logged before the exception is mapped to a code.
        Log.e(RESTClient.TAG, "[getVirtualDevicesInstances] onFailure: " + call + " error: " + e);
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            // The message is null when the reply had no network response.
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        try {
            ResponseBody responseBody = response.body();
            // A missing body is reported with JSON_EXCEPTION and a fixed text.
            if (responseBody == null) {
                receiver.onError(RESTClient.JSON_EXCEPTION, "Response body is null!");
                return;
            }
            // The body is read in full before the response is closed, and the instance is built
            // from the top-level object.
            final JSONObject obj = new JSONObject(responseBody.string());
            response.close();
            final VirtualDeviceInstance instance = new VirtualDeviceInstance(obj);
            receiver.onVirtualDeviceInstance(instance);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
