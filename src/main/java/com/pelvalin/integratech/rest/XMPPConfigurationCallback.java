/*
 * Reads the chat connection settings from a JSON object reply and passes them to an
 * XMPPConfigurationReceiver as separate values. Status errors are reported with the status code,
 * and missing keys or bad JSON with JSON_EXCEPTION.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class XMPPConfigurationCallback extends Callback {

    final RESTClient client;
    final RESTClient.XMPPConfigurationReceiver receiver;

    XMPPConfigurationCallback(RESTClient client, RESTClient.XMPPConfigurationReceiver receiver) {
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
            response.close();
            // The body is not read on the error path, so the response is closed before returning.
            return;
        }

        try {
            final JSONObject obj = new JSONObject(response.body().string());
            // If server_host or server_port reads as the string "null", it becomes an empty host
            // or port -1. Otherwise the port is read as an int, so "8080" gives 8080. A missing
            // key is reported as JSON_EXCEPTION.
            receiver.onXMPPConfig(
                    obj.getString("user_jid"),
                    obj.getString("xmpp_auth_token"),
                    "null".equals(obj.getString("server_host")) ? "" : obj.getString("server_host"),
                    "null".equals(obj.getString("server_port")) ? -1 : obj.getInt("server_port"),
                    obj.getString("bosh_service")
            );
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        // This close runs after both the success path and the parse-error path.
        response.close();
    }
}
