/*
 * Parses a paged device list, a JSON object with a total count and an items array, into Device
 * objects for a DeviceListReceiver. Status errors and JSON errors end in onError instead.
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

class DeviceListCallback extends Callback {

    final RESTClient client;
    final RESTClient.DeviceListReceiver receiver;

    DeviceListCallback(RESTClient client, RESTClient.DeviceListReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        // The message comes from the network response, or is null when the reply had no network
        // response.
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            return;
        }

        try {
            // The whole body is read into memory before the response is closed.
            final JSONObject obj = new JSONObject(response.body().string());
            response.close();

            // For example, {"total": 40, "items": [ten objects]} gives onDeviceList(40, ten
            // devices). The total is not checked against the number of items.
            final int total = obj.getInt("total");
            final JSONArray itemsArray = obj.getJSONArray("items");
            final List<Device> deviceList = new ArrayList<>();
            for (int i = 0; i < itemsArray.length(); i++) {
                deviceList.add(new Device(itemsArray.getJSONObject(i)));
            }

            // An empty items array still reaches onDeviceList, as an empty list.
            receiver.onDeviceList(total, deviceList);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
