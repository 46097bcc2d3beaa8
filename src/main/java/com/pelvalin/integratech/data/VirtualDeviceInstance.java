/*
 * Parses one page of virtual device instances from JSON: the reported total and one
 * VirtualDeviceInstanceData per element of "items", kept in array order.
 */
package com.pelvalin.integratech.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualDeviceInstance {

    private int total;
    private ArrayList<VirtualDeviceInstanceData> virtualDeviceInstanceData = new ArrayList<>();

    public VirtualDeviceInstance(JSONObject jsonVirtualDevicesInstances) throws JSONException {

        // Both keys are required, and a missing or wrongly typed one throws JSONException. total
        // is not checked against the number of items.
        total = jsonVirtualDevicesInstances.getInt("total");

        JSONArray jsonVirtualDevices = jsonVirtualDevicesInstances.getJSONArray("items");
        for (int i = 0; i < jsonVirtualDevices.length(); i++) {
            virtualDeviceInstanceData.add(new VirtualDeviceInstanceData(jsonVirtualDevices.getJSONObject(i)));
        }
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<VirtualDeviceInstanceData> getVirtualDeviceInstanceData() {
        return virtualDeviceInstanceData;
    }
}
