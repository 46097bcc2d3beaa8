/*
 * Sends the server's answer to creating an extractor task to a MediaExtractorResultReceiver, as an
 * ExtractorTask parsed from the returned JSON object.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ExtractorTaskCreateCallback extends Callback {

    final RESTClient client;
    final RESTClient.MediaExtractorResultReceiver receiver;

    ExtractorTaskCreateCallback(RESTClient client, RESTClient.MediaExtractorResultReceiver receiver) {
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
            // Nothing reads the body on the error path, so it is closed here before returning.
            response.close();
            return;
        }

        try {
            // A body that is not a JSON object throws JSONException, which is reported as
            // JSON_EXCEPTION.
            final JSONObject obj = new JSONObject(response.body().string());
            receiver.onMediaExtractorResult(new ExtractorTask(obj));
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        // The response is closed after the try block, so both the success path and the parse-error
        // path release it.
        response.close();
    }
}
