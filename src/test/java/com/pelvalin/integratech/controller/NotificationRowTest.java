/*
 * Inflates a notification list row through its generated binding, binds one notification parsed
 * from JSON and a listener made from a NotificationAdapter, then checks the texts the row shows
 * and that clicking its switch passes that same notification to the listener. The XMPP transport
 * gets its connection configuration before the adapter is built.
 */
package com.pelvalin.integratech.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.databinding.FragmentNotificationListItemBinding;
import com.pelvalin.network.xmpp.XMPPTransport;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The notification row, inflated and bound through the data binding classes.
 */
public class NotificationRowTest extends AppTest {

    @Test
    public void rowShowsTheNotificationAndItsSwitchReachesTheListener() throws Exception {
        XMPPTransport.getInstance().initializeConnection(
                XMPPTCPConnectionConfiguration.builder().setXmppDomain("example.org").build());
        NotificationAdapter adapter = new NotificationAdapter(application());
        NotificationData notification = new NotificationData(new JSONObject("{\"id\": 3,"
                + " \"jid\": \"n3@virt.example.org\", \"name\": \"Door opened\","
                + " \"last_notification\": \"2024-05-01 10:20:30\","
                + " \"device_feature\": {\"device_name\": \"Front door\", \"feature\": \"open-close\"}}"));
        // Collects each notification the listener receives, so a click that never reaches the
        // listener makes the read at the end throw rather than pass.
        final List<NotificationData> switched = new ArrayList<>();

        FragmentNotificationListItemBinding row = FragmentNotificationListItemBinding.inflate(
                LayoutInflater.from(application()));
        // The listener type is an inner class of the adapter, so it is created through the adapter
        // instance.
        row.setItemListener(adapter.new NotificationItemListener() {
            @Override
            public void onCheckedChanged(View view, NotificationData notificationData) {
                switched.add(notificationData);
            }
        });
        row.setNotification(notification);
        // Idling the main looper lets the binding's pending rebind run, so the views show the
        // bound values before they are read.
        ShadowLooper.idleMainLooper();

        assertEquals("Door opened", row.fragmentNotificationItemName.getText().toString());
        assertEquals("2024-05-01 10:20:30", row.fragmentNotificationItemTimestamp.getText().toString());
        // This view shows the nested device_feature's device_name, not the notification's own
        // name.
        assertEquals("Front door", row.textView7.getText().toString());
        row.fragmentNotificationItemSwitch.performClick();
        // assertSame checks identity: the listener receives the very object bound to the row.
        assertSame(notification, switched.get(0));
    }
}
