/*
 * Parses a JSON object from the virtual device definitions path into a VirtualDeviceDefinition for
 * a VirtualDeviceDefinitionReceiver. On failure it reports response.message(), the status line's
 * reason text. A missing body or bad JSON is reported as JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import com.pelvalin.integratech.data.VirtualDeviceDefinition;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class VirtualDeviceDefinitionCallback extends Callback {

    final RESTClient client;
    final RESTClient.VirtualDeviceDefinitionReceiver receiver;

    VirtualDeviceDefinitionCallback(RESTClient client, RESTClient.VirtualDeviceDefinitionReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        // A non-2xx status is reported to the receiver as an error; it does not
        // go through handleExpiredStateIfNeeded, so the token is kept.
        if (!response.isSuccessful()) {
            // The message is the status line's reason text, not the network response's message.
            receiver.onError(response.code(), response.message());
            response.close();
            return;
        }

        try {
            ResponseBody responseBody = response.body();
            // A reply with no body is reported with a fixed text instead of being parsed.
            if (responseBody == null) {
                receiver.onError(RESTClient.JSON_EXCEPTION, "Response body is null!");
                return;
            }
            // The body is read in full before the response is closed, and the definition is built
            // from the top-level object.
            final JSONObject obj = new JSONObject(responseBody.string());
            response.close();
            final VirtualDeviceDefinition vdef = new VirtualDeviceDefinition(obj);
            receiver.onVirtualDeviceDefinition(vdef);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
