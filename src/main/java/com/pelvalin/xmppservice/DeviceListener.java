package com.pelvalin.xmppservice;

import android.content.Context;

import com.pelvalin.protocol.device.DeviceData;

import java.util.Date;
import java.util.List;

/**
 * DeviceListener class is an interface used to process device functionality arriving to the client
 * from this application. <br>
 * It provides the following callbacks: <ul> <li>onDeviceStateChanged => Raised when a device state
 * change is received from a device on the network.</li> <li>onDeviceError => Raised when an error
 * occurs while sending generic-state items. The parameter received will inform you of the
 * device</li> </ul>
 */
public interface DeviceListener {
    void onDeviceStateChanged(Context applicationContext, String from, String node, DeviceData state, Date timestamp);

    /**
     * Errors arrive as a list, so one callback can report several DeviceErrorType values for the
     * same jid and node.
     */
    void onDeviceError(Context applicationContext, String jid, String node, List<DeviceErrorType> errors, Date timestamp);
}
