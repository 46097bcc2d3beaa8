/*
 * Checks the server's time over XMPP through a Time bound to "hermess." plus the server domain,
 * and shows or hides a button through ShowButton when the clock state needs attention. The dialog
 * can push the phone's clock to the server via onSetTime. setServerDomain must run before setTime,
 * because setTime builds the address from serverDomain. onClick and onSetTime need setTime to have
 * run. startGetTimeHourly re-polls, and stopTimeSynchronization tears everything down.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.pelvalin.integratech.Home;
import com.pelvalin.integratech.view.TimeSynchronizationDialog;
import com.pelvalin.logger.Log;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.protocol.time.TimeData;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.time.Time;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeSynchronization implements Time.TimeSetListener, Time.TimeListener, Time.TimeSubscribeListener, View.OnClickListener, TimeSynchronizationDialog.TimeSync {
    /**
     * Allowed difference in milliseconds (10 s) between the phone's clock and the server's
     * timestamp.
     */
    private static final long KEY_TIME_DESYNCHRONISED = 10 * 1000L;
    private static final String KEY_XMPP_DOMAIN = "hermess.";
    private static final String TAG = TimeSynchronization.class.getCanonicalName();
    /**
     * Calls getTime, which does nothing until setTime has created the Time instance.
     */
    private TimerTask hourlyTask = new TimerTask () {
        @Override
        public void run() {
            getTime();
        }
    };

    private Timer timer = new Timer();
    private TimeSynchronizationDialog dialog;
    @Nullable
    private Home.ShowButton showButton;
    private String serverDomain;
    private Time time;

    public TimeSynchronization(@NonNull Context context, @NonNull Home.ShowButton showButton) {
        dialog = new TimeSynchronizationDialog(context, this);
        this.showButton = showButton;
    }

    @Override
    public void onClick(View v) {
        time.getTime(dialog);
    }

    @Override
    public void onError(com.pelvalin.protocol.error.Error error) {

    }

    @Override
    public void onSubscribe(Boolean subscribed) {

    }

    @Override
    public void onError(String jid, List<com.pelvalin.protocol.error.Error> errors) {
        Log.d(TAG, "onError: Error while getting time");
        if (showButton != null) {
            showButton.onShow(false);
        }
    }

    @Override
    public void onSetTime() {
        // Sends the phone's current epoch milliseconds; on success onSuccess hides the button.
        time.setTime(new Timestamp(Calendar.getInstance().getTime().getTime()), this);
    }

    @Override
    public void onSuccess(Boolean timestampSet) {
        if (showButton != null) {
            showButton.onShow(false);
        }
    }

    /**
     * Null data subscribes for updates and shows the button. NONE shows it and NTP hides it. Any
     * other state compares clocks: a server 12 s off shows the button, 8 s off hides it, and a
     * null timestamp hides it.
     */
    @Override
    public void onTime(String jid, TimeData data) {
        if (data == null && time != null) {
            time.subscribe(this, this);
        }

        if (showButton == null) {
            return;
        }

        if (data == null) {
            showButton.onShow(true);
            return;
        }

        switch (data.getState()) {
            case NONE:
                showButton.onShow(true);
                break;
            case NTP:
                showButton.onShow(false);
                break;
            default:
                Timestamp timestamp = data.getValue();
                if (timestamp != null && Math.abs(Calendar.getInstance().getTime().getTime() - timestamp.toTime()) > KEY_TIME_DESYNCHRONISED) {
                    showButton.onShow(true);
                } else {
                    showButton.onShow(false);
                }
                break;
        }
    }

    public void setServerDomain(@NonNull String serverDomain) {
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(serverDomain)) {
            throw new IllegalArgumentException("Server domain cannot be null");
        }

        this.serverDomain = serverDomain;
        dialog.setServerDomain(serverDomain);

    }

    public void setTime(ClientConnection connection) {
        if (connection == null) {
            throw new IllegalArgumentException("ClientConnection cannot be null");
        }

        time = new Time(connection, KEY_XMPP_DOMAIN + serverDomain);
        time.getTime(this);
    }

    /**
     * The period is one hour (3,600,000 ms), with the first run immediately. A cancelled Timer
     * throws IllegalStateException, so a new one is created. A null timer or task is recreated.
     */
    public void startGetTimeHourly() {
        try {
            timer.schedule(hourlyTask, 0, 1000 * 60 * 60);
        } catch (IllegalStateException e) {
            // Scheduling a TimerTask that was already scheduled also throws IllegalStateException,
            // so a fresh task is created along with the fresh Timer.
            timer.cancel();
            timer = new Timer();
            hourlyTask = new TimerTask() {
                @Override
                public void run() {
                    getTime();
                }
            };
            timer.schedule(hourlyTask, 0, 1000 * 60 * 60);
        } catch (NullPointerException e) {
            hourlyTask = new TimerTask() {
                @Override
                public void run() {
                    getTime();
                }
            };

            timer = new Timer();
            timer.schedule(hourlyTask, 0, 1000 * 60 * 60);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onServiceStateChanged: delay can not be negative");
        }
    }

    /**
     * After this, startGetTimeHourly goes through the null-pointer path and rebuilds the timer and
     * task. Polls still do nothing until setTime runs again.
     */
    public void stopTimeSynchronization() {
        timer.purge();
        timer.cancel();
        timer = null;
        time = null;
        hourlyTask = null;
        showButton = null;
        dialog = null;
    }

    private void getTime() {
        if (time == null) {
            Log.w(TAG, "getTime: ");
            return;
        }

        time.getTime(this);
    }
}
