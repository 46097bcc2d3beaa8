/*
 * Parses a paged bundle list into Bundle objects for a BundleListReceiver. The list is a JSON
 * object with a total count and an items array. The total is passed on as given, so it can be
 * larger than the number of bundles on this page.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BundleListCallback extends Callback {

    final RESTClient client;
    final RESTClient.BundleListReceiver receiver;

    BundleListCallback(RESTClient client, RESTClient.BundleListReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            // The response is closed before networkResponse is read. The message then comes from
            // the network response when there is one and is null otherwise.
            response.close();
            if (response.networkResponse() == null) {
                receiver.onError(response.code(), null);
                return;
            }

            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        try {
            JSONObject obj = null;
            if (response.body() != null)
                obj = new JSONObject(response.body().string());

            response.close();

            // For example, {"total": 12, "items": [{...}, {...}]} gives onBundleList(12, a list of
            // two bundles). A missing total or items key throws JSONException, which is reported
            // as JSON_EXCEPTION.
            final int total = obj.getInt("total");
            final JSONArray itemsArray = obj.getJSONArray("items");
            final List<Bundle> bundleList = new ArrayList<>();
            for (int i = 0; i < itemsArray.length(); i++) {
                bundleList.add(new Bundle(itemsArray.getJSONObject(i)));
            }

            receiver.onBundleList(total, bundleList);
            response.close();
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
