/*
 * Reports the outcome of modifying a view, such as setting the default view. Success is decided by
 * the status code alone.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class ViewModifyCallback extends Callback {

    final RESTClient client;
    final RESTClient.ViewModifyResultReceiver receiver;

    ViewModifyCallback(RESTClient client, RESTClient.ViewModifyResultReceiver receiver) {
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
            return;
        }

        // The receiver gets the raw status code, and the body is not read.
        receiver.onViewModificationSuccess(response.code());
    }

}
