/*
 * Callback receiving, for a jid, node and namespace, either device data or a list of errors, each
 * stamped with a date.
 */
package com.pelvalin.device;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.error.Error;

import java.util.Date;
import java.util.List;

public interface DeviceStateListener {

	void onDeviceState(String jid, String node, String namespace, DeviceData data, Date date);

	void onDeviceError(String jid, String node, String namespace, List<Error> error, Date date);
}
