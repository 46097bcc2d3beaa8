/*
 * Parses one extractor task from a JSON object reply and passes it to a
 * MediaExtractorResultReceiver. Status errors are reported with the status code, and parse errors
 * with JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ExtractorTaskDetailsCallback extends Callback {

    final RESTClient client;
    final RESTClient.MediaExtractorResultReceiver receiver;

    ExtractorTaskDetailsCallback(RESTClient client, RESTClient.MediaExtractorResultReceiver receiver) {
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
            // The response is closed on the error path because the body is not read there.
            response.close();
            return;
        }

        try {
            // The body is read fully before the close, so ExtractorTask is built from data already
            // in memory.
            final JSONObject obj = new JSONObject(response.body().string());
            response.close();
            final ExtractorTask result = new ExtractorTask(obj);
            receiver.onMediaExtractorResult(result);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
