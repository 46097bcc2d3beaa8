/*
 * Parses a user details reply into a User built from the first entry of its users array together
 * with the requested JID, and passes it to a UserListReceiver.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class UserDetailsCallback extends Callback {

    final RESTClient client;
    final RESTClient.UserListReceiver receiver;
    /**
     * This holds the full JID passed to getUserDetails, not the shortened name that was sent to
     * the server.
     */
    final String userName;

    UserDetailsCallback(RESTClient client, RESTClient.UserListReceiver receiver, String userName) {
        this.client = client;
        this.receiver = receiver;
        this.userName = userName;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        ResponseBody body = response.body();
        // The body is checked before the status, so an error status that comes without a body is
        // reported as JSON_EXCEPTION rather than by its status code.
        if (body == null) {
            receiver.onError(RESTClient.JSON_EXCEPTION, "Response body is null");
            return;
        }

        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            body.close();
            return;
        }

        try {
            final JSONObject obj = new JSONObject(body.string());
            response.close();
            // Only index 0 of users is used. An empty users array makes get(0) throw
            // JSONException, which is reported as JSON_EXCEPTION.
            final User user = new User((JSONObject) obj.getJSONArray("users").get(0), userName);
            receiver.onUser(user);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        body.close();
    }
}
