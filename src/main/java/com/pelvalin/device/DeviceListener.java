/*
 * Base callback that receives a list of errors; each nested sub-interface adds one completion
 * callback: subscribed flag, finished, or unsubscribed.
 */
package com.pelvalin.device;

import com.pelvalin.protocol.error.Error;

import java.util.List;

public interface DeviceListener {

	void onError(List<Error> errors);

	public interface DeviceSubscribeListener extends DeviceListener {

		void onSubscribed(boolean subscribed);

	}

	public interface DelegateListener extends DeviceListener {

		void onFinished();

	}

	public interface DeviceUnsubscribeListener extends DeviceListener {

		void onUnsubscribed();

	}
}
