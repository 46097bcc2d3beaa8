/*
 * Drives the app's Device over a real XMPP connection to a server on the loopback address, signed
 * in as a seeded user. The test subscribes to the lamp's switch, sets it on, and reads it back. It
 * checks that the set is acknowledged, that the subscriber gets the new value as an event, and
 * that a later get returns it with a recent timestamp. Answers arrive on other threads, so each
 * listener puts what it gets on a blocking queue, and the test polls that queue with a timeout.
 */
package com.pelvalin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.error.Error;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Test;

/**
 * The app's Device against a stand-in device, through prosody on this machine (stubs/xmpp/start.sh).
 */
public class DeviceOverXmppTest extends AppTest {

    private static final String LAMP = "lamp@hermess.home.test";

    @Test
    public void setValueComesBackInTheReplyAndAsAnEventToTheSubscriber() throws Exception {
        // The configuration comes from AppTest, which also shuts down every connection opened in
        // the test; the finally below closes this one first.
        ClientConnection connection = new ClientConnection(xmppConfiguration("anna", "anna-xmpp-token"));
        connection.connect();
        connection.login("test");
        try {
            // The answers to subscribe, set and get share one queue in arrival order. Errors are
            // put on the same queue, so an error makes the next assertEquals fail instead of
            // leaving the test waiting; ten slots is more than the test fills.
            final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
            // Pushed events are kept apart so that they cannot be taken for the get's answer.
            final BlockingQueue<DeviceData> events = new ArrayBlockingQueue<>(10);
            Device lamp = new Device(connection, LAMP);
            DeviceStateListener eventListener = new DeviceStateListener() {
                @Override
                public void onDeviceState(String jid, String namespace, String feature, DeviceData data, Date date) {
                    events.add(data);
                }

                @Override
                public void onDeviceError(String jid, String namespace, String feature, List<Error> errors, Date date) {
                    // A pushed error goes to results, so the next poll there sees it instead of
                    // the expected answer.
                    results.add(errors);
                }
            };
            lamp.subscribe("switch", DeviceData.NAMESPACE_DEVICE, eventListener, new DeviceListener.DeviceSubscribeListener() {
                @Override
                public void onSubscribed(boolean subscribed) {
                    results.add(subscribed);
                }

                @Override
                public void onError(List<Error> errors) {
                    results.add(errors);
                }
            });
            // poll returns null after ten seconds without an answer, which fails the comparison
            // with true.
            assertEquals(true, results.poll(10, TimeUnit.SECONDS));

            lamp.set("switch", DeviceData.NAMESPACE_DEVICE, null, DeviceData.VALUE_ON, null, new DeviceSetResult() {
                @Override
                public void onSetSuccess() {
                    results.add("set");
                }

                @Override
                public void onSetError(Error error) {
                    results.add(error);
                }
            });
            assertEquals("set", results.poll(10, TimeUnit.SECONDS));
            // The set must also reach the subscriber as an event; a null poll here throws
            // NullPointerException and fails the test.
            assertEquals(DeviceData.VALUE_ON, events.poll(10, TimeUnit.SECONDS).getValue());

            lamp.get("switch", DeviceData.NAMESPACE_DEVICE, new DeviceStateListener() {
                @Override
                public void onDeviceState(String jid, String namespace, String feature, DeviceData data, Date date) {
                    results.add(data);
                }

                @Override
                public void onDeviceError(String jid, String namespace, String feature, List<Error> errors, Date date) {
                    results.add(errors);
                }
            });
            // The cast fails if an error list arrived instead of the state.
            DeviceData read = (DeviceData) results.poll(10, TimeUnit.SECONDS);
            assertEquals(DeviceData.VALUE_ON, read.getValue());
            // The read state must carry a timestamp less than sixty seconds old.
            assertTrue(System.currentTimeMillis() - read.getTimestamp().getTime() < 60000);
        } finally {
            // Runs even when an assertion fails, so the connection never outlives the test.
            connection.disconnect();
        }
    }
}
