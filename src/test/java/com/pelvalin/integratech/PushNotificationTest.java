/*
 * Signs in, builds the Firebase messaging service directly and feeds it a data-only message, then
 * reads the notification the service posted. The notification's saved content intent starts a new
 * Home, which must land on view 3 with its five cards.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvalin.integratech.firebase.MessagingService;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * A push message as Firebase delivers it to the app's messaging service, against the stand-ins of this machine
 * (stubs/start.sh).
 */
public class PushNotificationTest extends AppTest {

    @Test
    public void aDataMessageBecomesANotificationThatOpensTheViewItNames() throws Exception {
        try {
            HomeStart.signIn("anna@home.test", "anna-pass");
            // create is needed before the service takes messages.
            MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
            messaging.onMessageReceived(new RemoteMessage.Builder("anna@home.test")
                    .addData("notification_name", "Gate opened").addData("feature_label", "Open / close")
                    .addData("feature_value", "open").addData("view_id", "3").build());

            NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is read under id 0.
            Notification shown = Shadows.shadowOf(notifications).getNotification(0);
            // The notification name from the data becomes the big title.
            assertEquals("Gate opened", shown.extras.getString(Notification.EXTRA_TITLE_BIG));

            // The intent saved in the notification's PendingIntent is what a tap would send.
            Intent tapped = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
            // setup takes the activity through create, start and resume with that intent.
            Home home = Robolectric.buildActivity(Home.class, tapped).setup().get();
            // The view "Security" of the seed, with its five cards
            assertTrue(Host.runUntil(() -> home.selectedViewId == 3 && home.adapterCard.getBundles().size() == 5, 20000));
        } finally {
            Host.stopServices();
        }
    }
}
