/*
 * Collects the name field of each entry in the items array of a domain list reply and passes the
 * names to a DomainReceiver. There are three error cases: a status error, a body that is not a
 * JSON object, and a broken items array. Each ends in onError.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DomainCallback extends Callback {

    final RESTClient client;
    final RESTClient.DomainReceiver receiver;

    DomainCallback(RESTClient client, RESTClient.DomainReceiver receiver) {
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
            return;
        }

        // The outer try handles a body that is not a JSON object. The inner try handles a missing
        // items array or an entry with no name.
        try {
            final JSONObject result = new JSONObject(response.body().string());
            response.close();

            final ArrayList<String> domains = new ArrayList<>();

            try {
                // A missing items key throws here, before any name is collected.
                final JSONArray itemsArray = result.getJSONArray("items");

                for (int i = 0; i < itemsArray.length(); i++) {
                    // For example, items [{"name":"a"},{"name":"b"}] yields [a, b], in array
                    // order.
                    final JSONObject item = (JSONObject) itemsArray.get(i);
                    domains.add(item.getString("name"));
                }
            } catch (JSONException e) {
                // After this error, onDomain is not called, so a receiver sees only the error.
                receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
                return;
            }

            // If the items array is empty, onDomain receives an empty list.
            receiver.onDomain(domains);

        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        } catch (NullPointerException e) {
            // no response body
            receiver.onError(-101, e.getMessage());
        }
    }
}
