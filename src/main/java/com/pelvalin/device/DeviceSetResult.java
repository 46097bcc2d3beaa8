/*
 * Callback telling whether a set operation succeeded or failed with one error.
 */
package com.pelvalin.device;

import com.pelvalin.protocol.error.Error;

public interface DeviceSetResult {

	void onSetSuccess();

	void onSetError(Error error);

}
