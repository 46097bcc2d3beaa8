/*
 * Reports the outcome of deleting an extractor task. The body is never read; the receiver gets the
 * status code together with the reason text, or an error.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class ExtractorTaskDeleteCallback extends Callback {

    final RESTClient client;
    final RESTClient.MediaExtractorDeleteResultReceiver receiver;

    ExtractorTaskDeleteCallback(RESTClient client, RESTClient.MediaExtractorDeleteResultReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        // The response is closed first because nothing reads the body. code(), message() and
        // networkResponse() are plain fields of the Response and can still be read afterwards.
        response.close();
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        // On success the receiver gets the HTTP status code and the status line's reason text.
        receiver.onResult(response.code(), response.message());
    }
}
