/*
 * Turns the reply to the active-modules request into a list of module names for an
 * ActiveModulesReceiver. A transport failure or a non-success status ends in onError with a code
 * and, when there is one, the network response's message. A body that is not a JSON array ends in
 * onError with JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

class ActiveModulesCallback extends Callback {

    final RESTClient client;
    final RESTClient.ActiveModulesReceiver receiver;

    ActiveModulesCallback(RESTClient client, RESTClient.ActiveModulesReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        Log.e(RESTClient.TAG, "[getActiveModules] onFailure: " + call + " error: " + e);
        // The failure is logged first, and then getCodeFromException turns the exception's class
        // into the code the receiver sees.
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        // The message comes from the network response. It is null when there is none, for example
        // when OkHttp served the reply from its cache.
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        try {
            // The body is read fully into a string before the response is closed, so parsing no
            // longer needs the connection.
            JSONArray array = new JSONArray(response.body().string());
            response.close();

            final ArrayList<String> activeModules = new ArrayList<>();
            // Element order is kept, so ["a","b"] yields [a, b]. An empty array still reaches
            // onActiveModules, as an empty list.
            for (int i = 0; i < array.length(); i++) {
                activeModules.add(array.getString(i));
            }

            receiver.onActiveModules(activeModules);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
