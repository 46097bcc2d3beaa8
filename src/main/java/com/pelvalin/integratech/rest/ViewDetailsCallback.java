/*
 * Parses one view from a JSON object reply into a View and passes it to a ViewDetailsReceiver.
 * Status errors are reported with the status code; parse errors and bad view data with
 * JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ViewDetailsCallback extends Callback {

    final RESTClient client;
    final RESTClient.ViewDetailsReceiver receiver;

    ViewDetailsCallback(RESTClient client, RESTClient.ViewDetailsReceiver receiver) {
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
            // The body is not read on the error path, so the response is closed before returning.
            response.close();
            return;
        }

        try {
            // An IllegalArgumentException from building the View is caught together with parse
            // errors and is also reported as JSON_EXCEPTION.
            final JSONObject obj = new JSONObject(response.body().string());
            final View view = new View(obj);
            receiver.onViewDetails(view);
        } catch (JSONException | IllegalArgumentException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        // This close runs after both the success path and the error path of the try block.
        response.close();
    }
}
