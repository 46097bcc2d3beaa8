/*
 * Parses the JSON object returned for a single bundle into a Bundle and hands it to a
 * BundleDetailsReceiver. A status error is reported with the status code, and unparseable JSON
 * with JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class BundleDetailsCallback extends Callback {

    final RESTClient client;
    final RESTClient.BundleDetailsReceiver receiver;

    BundleDetailsCallback(RESTClient client, RESTClient.BundleDetailsReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            // The response is closed on the error path because nothing reads the body there.
            response.close();
            return;
        }

        try {

            final JSONObject obj = new JSONObject(response.body().string());
            // Closing at this point is fine because string() has already pulled the whole body
            // into memory; the Bundle is built from the parsed object afterwards.
            response.close();
            final Bundle bundle = new Bundle(obj);
            receiver.onBundleDetails(bundle);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
