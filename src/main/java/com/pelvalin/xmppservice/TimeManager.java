package com.pelvalin.xmppservice;

import android.content.Context;

import com.pelvalin.device.ExceptionMessages;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.time.Time;

/**
 * Time operations on other users
 */
public class TimeManager {
    private final static String LOG_TAG = TimeManager.class.getName();

    /**
     * Gets the time of the target user
     * @see TimeManager#subscribe(Context, String, Time.TimeListener, TimeSubscribeListener)
     * @see TimeManager#unsubscribe(Context, String, TimeSubscribeListener)
     * @param targetUserJid the target user id
     */
    public void getTime(Context context, String targetUserJid, Time.TimeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages
                    .ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
    }

    /**
     * Sets the time of another user
     */
    public void setTime(Context context, String thingUserJid,
                        Timestamp timestamp, Time.TimeSetListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(ExceptionMessages
                    .ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
    }

    /**
     * Only subscribeListener is checked, so listener itself may be null without an exception.
     */
    public void subscribe(Context context, String namespace, Time.TimeListener listener,
                          TimeSubscribeListener subscribeListener) {
        if (subscribeListener == null) {
            throw new IllegalArgumentException(ExceptionMessages
                    .ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
    }

    /**
     * A null subscribeListener throws IllegalArgumentException. The namespace is not checked.
     */
    public void unsubscribe(Context context, String namespace,
                            TimeSubscribeListener subscribeListener) {
        if (subscribeListener == null) {
            throw new IllegalArgumentException(ExceptionMessages
                    .ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
    }

    /**
     * A listener for the outcome of a subscription
     */
    public interface TimeSubscribeListener {
        /**
         * Subscription started.
         */
        void onSuccess(String namespace);

        /**
         * The subscription has failed to start
         */
        void onError(String namespace, com.pelvalin.protocol.error.Error error);
    }
}
