/*
 * Receives Firebase data messages and turns each non-empty payload into one system notification
 * that opens the Home activity when tapped. onMessageReceived skips empty data maps and hands the
 * map to sendNotification, catching any exception so that a malformed payload is only logged.
 * sendNotification reads the view id, feature label, feature value and notification name from the
 * map, builds an inbox-style notification, registers its channel on Android 8.0 and later, and
 * posts it. Because the request code and notification id are constants, each new message replaces
 * the previously shown notification and its pending intent.
 */
package com.pelvalin.integratech.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvalin.integratech.Home;
import com.pelvalin.integratech.R;
import com.pelvalin.logger.Log;

import java.util.Map;

/**
 * Custom {@link FirebaseMessagingService} class for handling the processing of incoming Firebase messages
 */

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = MessagingService.class.getName();

    /**
     * Channel id shared by the builder and by the channel registered in sendNotification, so the
     * two must stay equal.
     */
    private static final String STATUS_NOTIFICATION_CHANNEL = "heating_notification_channel";

    private static final String KEY_FEATURE_LABEL  = "feature_label";
    private static final String KEY_FEATURE_NAME   = "feature_name";
    private static final String KEY_FEATURE_VALUE  = "feature_value";
    private static final String KEY_NOTIFICATION_NAME = "notification_name";


    private static final String KEY_LAST_NOTIFICATION     = "last_notification";
    /**
     * Used both as the payload key and as the extra name put on the Home intent.
     */
    public static final String KEY_VIEW_ID                = "view_id";
    /**
     * Fixed request code, so FLAG_UPDATE_CURRENT overwrites the extras of the one pending intent
     * rather than creating new ones.
     */
    private static final byte REQUEST_ID = 0;
    /**
     * Fixed id, so notify overwrites the notification already shown instead of stacking a new one.
     */
    private static final byte NOTIFICATION_ID = 0;

    /**
     * Overridden method to receive Firebase messages after constructing a {@link RemoteMessage}
     *
     * @param remoteMessage the incoming generated remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message with no data entries produces no notification.
        if (data.size() > 0) {
            try {
                sendNotification(data);
            } catch (Exception e) {
                // Swallowed so a bad payload never crashes the service; only the log records it.
                Log.e(TAG, "[onMessageReceived] exception: " + e);
            }
        }
    }

    /**
     * Method used to show a notification on the device built from the message data
     *
     * @param data a map that contains info about the message
     */
    private void sendNotification(Map<String, String> data) {
        int displayedViewID;
        try {
            // A missing or non-numeric value makes parseInt throw; for example "3" gives 3, while
            // an absent key falls back to -1 below.
            displayedViewID = Integer.parseInt(data.get(KEY_VIEW_ID));
        } catch (Exception e) {
            Log.e(TAG, "[sendNotification] Exception in view_id parsing: " + e);
            displayedViewID = -1;
        }

        // String.valueOf turns a missing value into the text "null". The label and name below stay
        // null if absent, and the label then also prints as "null" when concatenated.
        String featureValue     = String.valueOf(data.get(KEY_FEATURE_VALUE));
        String messageBody      = data.get(KEY_FEATURE_LABEL);
        String messageTitle     = data.get(KEY_NOTIFICATION_NAME);

        Intent openHomeIntent = new Intent(this, Home.class);
        openHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openHomeIntent.putExtra(KEY_VIEW_ID, displayedViewID);
        // ONE_SHOT lets the pending intent fire only once.
        PendingIntent openHomePendingIntent = PendingIntent.getActivity(this, REQUEST_ID, openHomeIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title = getString(R.string.title_notification);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(messageTitle);

        style.addLine(getString(R.string.label_feature_with_colon) + messageBody);
        style.addLine(getString(R.string.label_value_with_colon) + featureValue);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, STATUS_NOTIFICATION_CHANNEL)
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(openHomePendingIntent)
                        .setStyle(style);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and the builder's channel id is ignored on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(STATUS_NOTIFICATION_CHANNEL,
                    title,
                    NotificationManager.IMPORTANCE_DEFAULT);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // Skipped silently if the system service is unavailable.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
