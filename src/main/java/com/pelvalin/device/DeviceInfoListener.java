/*
 * Callback contract for an error message, or a name or feature found for a jid.
 */
package com.pelvalin.device;

public interface DeviceInfoListener {

	void onDeviceInfoError(String message);

	void onNameDiscovered(String jid, String name);

	void onFeatureDiscovered(String jid, String namespace);
}
