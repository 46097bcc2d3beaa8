/*
 * Turns the answer to a devices-by-JID request into a list of Device objects for a DeviceReceiver.
 * How the body is parsed depends on how many JIDs were asked for. With exactly one JID the body is
 * a single device object; otherwise it is an object whose items array holds the devices.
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

class DeviceByJidCallback extends Callback {

    final RESTClient client;
    final RESTClient.DeviceReceiver receiver;
    /**
     * These are the JIDs that were requested. Only their count is used here, to choose how the
     * reply is parsed.
     */
    final List jids;

    DeviceByJidCallback(RESTClient client, RESTClient.DeviceReceiver receiver, List jids) {
        this.client = client;
        this.receiver = receiver;
        this.jids = jids;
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

        try {
            final List<Device> deviceList = new ArrayList<>();
            // One requested JID yields a list holding one Device. With two JIDs the body is
            // expected to look like {"items": [...]} and yields one Device per item.
            if (jids.size() == 1) { // requesting one device
                JSONObject obj = new JSONObject(response.body().string());
                Device device = new Device(obj);
                deviceList.add(device);
            } else {
                final JSONObject obj = new JSONObject(response.body().string());
                response.close();

                final JSONArray itemsArray = obj.getJSONArray("items");
                response.close();
                for (int i = 0; i < itemsArray.length(); i++) {
                    deviceList.add(new Device(itemsArray.getJSONObject(i)));
                }
            }

            // The devices are passed on in the order the server listed them.
            receiver.onDevice(deviceList);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }
    }
}
