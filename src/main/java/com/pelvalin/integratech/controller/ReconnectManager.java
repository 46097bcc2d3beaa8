package com.pelvalin.integratech.controller;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelvalin.logger.Log;

/**
 * Reconnect Manager
 */

public class ReconnectManager {

    private static final String TAG = ReconnectManager.class.getName();

    private static final String KEY_THREAD_RECONNECT = "ReconnectThread";
    // give a maximum of about 4 minutes of reconnect time
    private static final int MAXIM_RECONNECT_TIME = 250;

    // new reconnect interval to be used on handler
    private int secondsReconnect;


    private Handler handler;
    private Runnable runnable;
    private HandlerThread handlerThread;

    // prevents scheduling another reconnect while one is pending
    private boolean isReconnecting;

    public ReconnectManager() {
        handler = null;
        isReconnecting = false;

        // initial reconnect interval in seconds, doubled before each attempt
        secondsReconnect = 1;

        // background thread on which the reconnect runnable is posted

        handlerThread =
                new HandlerThread(KEY_THREAD_RECONNECT);
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * The interval is not reset here; stopReconnectTimer does that.
     */
    public void cancelReconnecting() {
        Log.d(TAG, "cancelReconnecting: Reconnect canceled!");

        isReconnecting = false;

        // A null token removes every pending callback and message, including the scheduled
        // runnable.
        handler.removeCallbacksAndMessages(null);
    }

    public int getSecondsReconnect(){
        return secondsReconnect;
    }

    /**
     * The flag is not cleared when the runnable runs. Until this or cancelReconnecting clears it,
     * startIncrementalReconnect does nothing.
     */
    public void setReconnecting(boolean reconnecting) {
        isReconnecting = reconnecting;
    }

    /**
     * This must be set before startIncrementalReconnect posts it.
     */
    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void startIncrementalReconnect() {
        Log.d(TAG, "[startIncrementalReconnect] is reconnecting: " + isReconnecting);

        if (!isReconnecting) {

            // increase the time to wait until reconnection
            if (secondsReconnect < MAXIM_RECONNECT_TIME) {
                // Doubling happens before posting, so waits go 2, 4, 8, up to 128, 256 seconds. At
                // 256 the check fails and the wait stays 256 s.
                secondsReconnect = secondsReconnect * 2;
            }

            isReconnecting = true;

            if (handlerThread == null) {
                handlerThread = new HandlerThread(KEY_THREAD_RECONNECT);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }

            // trigger reconnection when interval completes
            handler.postDelayed(runnable, (long) secondsReconnect * 1000);
        }
    }

    public void stopReconnectTimer() {
        Log.d(TAG, "stopReconnectTimer: Reconnect stopped!");


        cancelReconnecting();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        // Back to 1, so the next attempt waits 2 seconds.
        secondsReconnect = 1;
    }


}
