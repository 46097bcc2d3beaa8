/*
 * Drives the app end to end under Robolectric: sign-in from the launcher or the sign-in screen,
 * the account store, the XMPP session and how the session behaves afterwards, against the servers
 * the test machine runs. The tests share static state: the current connection in XMPPTransport,
 * SmackService's state, the system account list, and the thermostat's temperature on the server.
 * Most tests call Host.stopServices in a finally block, so no session is left running for the next
 * one. Tests that change the thermostat restore 21.5 through leave, and the others wait for that
 * value as the sign that the devices' values have loaded.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalin.integratech.account.AccountManagerActivity;
import com.pelvalin.integratech.account.AccountRemoveReceiver;
import com.pelvalin.integratech.account.AuthenticatorActivity;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.device.Device;
import com.pelvalin.device.DeviceSetResult;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.doorphone.DoorphoneIQ;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.notification.NotificationIQ;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.time.Time;
import com.pelvalin.integratech.view.TimeSynchronizationDialog;
import com.pelvalin.xmpp.smack.SmackService;
import com.pelvalin.xmppservice.EventReceiver;
import com.pelvalin.xmppservice.JobSchedulerService;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.pubsub.UnsubscribeExtension;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app from its launcher activity against the stand-ins of this machine (stubs/start.sh).
 */
public class HomeSignInTest extends AppTest {

    /**
     * Checks the full sign-in path: the server's navigation tree, the device values arriving, the
     * card labels and the logged-in status notification.
     */
    @Test
    public void signInReachesTheViewsOfTheServerAndTheValuesOfTheDevices() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertEquals(Arrays.asList("Home", "Ground floor", "Security"),
                    HomeStart.texts(home.findViewById(R.id.activity_home_navigation_tree)));
            // 21.5 is the value every thermostat-changing test restores, so seeing it means the
            // session has delivered the devices' values.
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
            // The first card's text is passed as the assertion message, so a failure shows what
            // the card actually reads.
            assertTrue(HomeStart.cardTexts(home).get(0), HomeStart.cardTexts(home).get(0).startsWith("Living room - Lamp | Light"));
            // statusText gives null when no notification is shown, so a missing status fails this
            // comparison instead of throwing.
            assertEquals(application().getString(R.string.status_logged_in), statusText());
        } finally {
            // Runs even after a failed assertion, so the next test never inherits a running
            // session.
            Host.stopServices();
        }
    }

    /**
     * An empty password is rejected on the screen itself, and a wrong one only after the server
     * answers; in both cases the screen stays open for another try.
     */
    @Test
    public void anEmptyPasswordAndAWrongOneAreAnsweredOnTheSignInScreen() throws Exception {
        Robolectric.buildActivity(Home.class).setup();
        AuthenticatorActivity signIn = HomeStart.send("anna@home.test", "");
        assertEquals(application().getString(R.string.label_username_password_recommendation), shownMessage());
        // Dismissing and idling clear the first dialog; getLatestDialog may still return it until
        // the next one appears, which is why the later wait also checks isShowing.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        ((TextView) signIn.findViewById(R.id.passwordEditText)).setText("not-her-password");
        signIn.findViewById(R.id.buttonLogin).performClick();
        String badRequest = application().getString(R.string.error_http_bad_request_verbose);
        // Waits for a dialog that is showing and carries the bad-request text, so the dismissed
        // recommendation dialog cannot satisfy it.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && badRequest.equals(shownMessage()),
                20000));
        // A rejected password must leave the screen open with its button usable again.
        assertFalse(signIn.isFinishing());
        assertTrue(signIn.findViewById(R.id.buttonLogin).isEnabled());
    }

    /**
     * Starts an account from the system's Add account path, then picks it from the sign-in
     * screen's account list and signs in with it.
     */
    @Test
    public void anAccountAddedFromTheSystemSettingsSignsInWhenPicked() throws Exception {
        // The system's Add account screen asks the app's authenticator and starts its screen.
        Bundle settings = new Bundle();
        // The calling package is given as the Settings app, as the framework supplies when
        // Settings asks an authenticator to add an account.
        settings.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, "com.android.settings");
        // getResult blocks until the authenticator answers; the returned bundle carries the Intent
        // of the app's sign-in screen under KEY_INTENT.
        Intent add = AccountManager.get(application()).addAccount("com.pelvalin.integratech", "JWT", null, settings,
                null, null, null).getResult().getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity adding = Robolectric.buildActivity(AuthenticatorActivity.class, add).setup().get();
        HomeStart.send(adding, "bob@home.test", "bob-pass");
        // The adding screen finishes only once the account has been stored, so this marks a
        // completed add.
        assertTrue(Host.runUntil(adding::isFinishing, 20000));

        // Later the sign-in screen: the account is picked from the list, and the server comes with it.
        AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        View user = signIn.findViewById(R.id.usernameEditText);
        // An ACTION_UP one pixel inside the username field's right edge; the sign-in screen
        // answers it by starting the account list for a result, which the next line picks up.
        user.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, user.getRight() - 1, 1, 0));
        Intent request = Shadows.shadowOf(signIn).getNextStartedActivityForResult().intent;
        // The account list is built from the very Intent the sign-in screen started, so it runs in
        // the same request mode.
        AccountManagerActivity list = Robolectric.buildActivity(AccountManagerActivity.class, request).setup().get();
        ((ViewGroup) list.findViewById(R.id.activity_account_manager_list)).getChildAt(0).performClick();
        // Hands the list's result code and Intent back to the sign-in screen, as onActivityResult
        // would receive them.
        Shadows.shadowOf(signIn).receiveResult(request, Shadows.shadowOf(list).getResultCode(),
                Shadows.shadowOf(list).getResultIntent());
        // Lets the sign-in screen apply the picked account to its fields before the button is
        // pressed.
        ShadowLooper.idleMainLooper();
        signIn.findViewById(R.id.buttonLogin).performClick();
        // The screen's error text is the assertion message, so a failed sign-in shows why.
        assertTrue(((TextView) signIn.findViewById(R.id.authenticator_activity_error_message)).getText().toString(),
                Host.runUntil(signIn::isFinishing, 20000));
    }

    /**
     * Removing a signed-in account must end its session, so the next sign-in connects as the new
     * user.
     */
    @Test
    public void afterAnAccountIsRemovedTheNextUsersSessionIsThatUsers() throws Exception {
        try {
            HomeStart.signIn("anna@home.test", "anna-pass");
            // The session must be connected before removal, or the test would not show that
            // removal ends a live session.
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // anna is removed from the account list; the system hands the app its broadcast.
            AccountManagerActivity list = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
            ((ViewGroup) list.findViewById(R.id.activity_account_manager_list)).getChildAt(0)
                    .findViewById(R.id.list_item_account_manager_delete_icon).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The permission is granted before the receiver runs, because the receiver is called
            // directly and may read the account list.
            Shadows.shadowOf(application()).grantPermissions("android.permission.GET_ACCOUNTS");
            List<Intent> sent = Shadows.shadowOf(application()).getBroadcastIntents();
            // The last recorded broadcast is taken as the one the removal sent, and is passed to
            // the receiver by hand.
            new AccountRemoveReceiver().onReceive(application(), sent.get(sent.size() - 1));
            // Stops what is still running, so the next sign-in starts a fresh session.
            Host.stopServices();

            // The app opened again signs bob in.
            HomeStart.signIn("bob@home.test", "bob-pass");
            // Both conditions are needed, since the next line reads the current connection's user.
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED
                    && XMPPTransport.getInstance().get() != null, 20000));
            // The bare JID drops the resource, so only the signed-in user is compared.
            assertEquals("bob@home.test", XMPPTransport.getInstance().get().getUser().asBareJid().toString());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * With the home network and Wi-Fi shadows, a user given only by domain must reach the server
     * that the network announces, and the account must keep that server's port.
     */
    @Test
    @Config(shadows = {Host.HomeNetwork.class, Host.HomeWifi.class})
    public void aUserOfTheDomainAloneSignsInThroughTheServerThatTheHomeNetworkAnnounces() throws Exception {
        try {
            Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // A condition that is never true makes this a 200 ms pause, giving Home time to start
            // the sign-in screen; the result is ignored.
            Host.runUntil(() -> false, 200);
            // Builds the activity that Home started last, so the test drives the same sign-in
            // screen the app opened.
            AuthenticatorActivity signIn = Host.startNextActivity(AuthenticatorActivity.class);
            ((TextView) signIn.findViewById(R.id.usernameEditText)).setText("bob@home.test");
            ((TextView) signIn.findViewById(R.id.passwordEditText)).setText("bob-pass");
            signIn.findViewById(R.id.buttonLogin).performClick();
            // Thirty seconds allows for the network discovery step ahead of the sign-in itself.
            assertTrue(Host.runUntil(signIn::isFinishing, 30000));
            assertTrue(Host.runUntil(() -> HomeStart.texts(home.findViewById(R.id.activity_home_navigation_tree))
                    .contains("Security"), 20000));
            // The account keeps the server that mDNS named: the REST stand-in's TLS port.
            AccountManager am = AccountManager.get(application());
            // Takes the first account of the app's type, the one this sign-in just created.
            Account bob = am.getAccountsByType("com.pelvalin.integratech")[0];
            assertEquals("8443", am.getUserData(bob, "key_port"));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * An unresolvable domain off Wi-Fi must end in the timeout message rather than hang.
     */
    @Test
    public void aSignInByADomainThatNothingResolvesOffTheWifiNetworkEndsWithTheTimeOut() throws Exception {
        // Same launch as the previous test, but without the home network shadows, so no server is
        // announced.
        Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.runUntil(() -> false, 200);
        AuthenticatorActivity signIn = Host.startNextActivity(AuthenticatorActivity.class);
        ((TextView) signIn.findViewById(R.id.usernameEditText)).setText("anna@nowhere.invalid");
        ((TextView) signIn.findViewById(R.id.passwordEditText)).setText("anna-pass");
        signIn.findViewById(R.id.buttonLogin).performClick();
        // Neither the SRV lookup nor the domain's address finds it; the SRV path's minute then runs out. The attempt at
        // the domain's address fails in real time, as fast as the machine's DNS answers; on a device it ends well
        // within that minute, so the clock moves on only once it has ended.
        assertTrue(Host.runUntil(() -> !ReflectionHelpers.<Boolean>getField(signIn, "aRecordWorking"), 30000));
        // Moves the main looper's clock a minute ahead, so the SRV path's timeout fires without a
        // real minute passing.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Five seconds suffices here because the timeout has already been run on the shadowed
        // clock.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && application().getString(R.string.error_timeout_exception).equals(shownMessage()), 5000));
    }

    /**
     * Reads the message of the latest dialog; a dialog must exist, so callers that may run before
     * one appears check for null first.
     */
    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A second user's connection sends IQs to the app's session and checks the answers: a
     * notification and a ringing doorphone get results, while an acknowledge request gets an
     * error.
     */
    @Test
    public void theSessionAnswersTheNotificationsAndDoorphonesThatReachIt() throws Exception {
        // Starts as null so the finally block disconnects only a connection that was created.
        ClientConnection bob = null;
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // The session is up once the devices' values have come.
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
            // The second user connects with its XMPP token, apart from the app's own session.
            bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
            bob.connect();
            bob.login("test");
            // As a device sends it
            IQ notification = new IQ(NotificationIQ.ELEMENT_NAME, NotificationIQ.NAMESPACE) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    xml.attribute("id", "7").attribute("title", "Smoke in the kitchen")
                            .attribute("timestamp", "2026-12-17T10:00:00Z").attribute("state", "new");
                    xml.setEmptyElement();
                    return xml;
                }
            };
            notification.setType(IQ.Type.set);
            // Addressed to the app's full JID, so the stanza reaches this exact session.
            notification.setTo(XMPPTransport.getInstance().get().getUser());
            // nextResultOrThrow throws on an error reply or no reply, so getting here already
            // means an answer came.
            IQ answer = bob.createStanzaCollectorAndSend(notification).nextResultOrThrow();
            assertEquals(IQ.Type.result, answer.getType());

            // A doorphone that rings is answered; one that asks the app to acknowledge is told the app does not.
            assertEquals(IQ.Type.result, bob.createStanzaCollectorAndSend(doorphone("ringing")).<IQ>nextResultOrThrow()
                    .getType());
            // The acknowledge request must fail; the AssertionError is not caught by the XMPP
            // error clause, so a result reply fails the test.
            try {
                bob.createStanzaCollectorAndSend(doorphone("acknowledge")).nextResultOrThrow();
                throw new AssertionError("answered");
            } catch (XMPPException.XMPPErrorException e) {
                assertEquals(XMPPError.Condition.feature_not_implemented, e.getXMPPError().getCondition());
            }
        } finally {
            // Disconnects the second user before stopping the app's services, even after a
            // failure.
            if (bob != null) {
                bob.disconnect();
            }
            Host.stopServices();
        }
    }

    /**
     * After the app's XMPP link drops and reconnects, a change made by another user must still
     * reach the card.
     */
    @Test
    public void theCardsFollowTheDevicesAgainOnceADroppedLinkIsMadeAgain() throws Exception {
        // Created before the try, so the finally block can always pass them to leave; leave sends
        // nothing if the login never happened.
        ClientConnection bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
        Device thermostat = new Device(bob, "thermostat@hermess.home.test");
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
            // Reflection into XMPPTCPConnection's private socket field, so the link can be cut
            // underneath the library.
            Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            // Kept so the wait can tell a newly made connection apart from the dropped one.
            ClientConnection dropped = XMPPTransport.getInstance().get();
            ((Socket) socket.get(dropped)).shutdownInput();
            assertTrue(Host.runUntil(() -> XMPPTransport.getInstance().get() != dropped
                    && SmackService.getState() == SmackService.State.CONNECTED, 20000));

            bob.connect();
            bob.login("test");
            // Waits for the device's answer, so the change exists on the server before the card is
            // watched.
            setTemperature(thermostat, "19.5");
            assertTrue(Host.runUntil(() -> "19.5".equals(temperature(home)), 20000));
        } finally {
            leave(bob, thermostat);
            Host.stopServices();
        }
    }

    /**
     * Unsubscribes the app from the thermostat's temperature on the server, then expects the app's
     * periodic resubscribe to bring updates back.
     */
    @Test
    public void aSubscriptionThatTheServerDroppedIsMadeAgainAtTheResubscribeInterval() throws Exception {
        ClientConnection bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
        Device thermostat = new Device(bob, "thermostat@hermess.home.test");
        // The interval is stored before sign-in, so the session reads 1 when it starts; the wait
        // below treats it as one minute.
        PreferenceManager.getDefaultSharedPreferences(application()).edit().putInt("resubscribe_interval", 1).commit();
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // Taken right after the view loads, as the start of the resubscribe period.
            long loaded = System.currentTimeMillis();
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
            bob.connect();
            bob.login("test");
            // The server forgets the app's subscription to the temperature, so a change no longer reaches the card.
            PubSub drop = new PubSub(JidCreate.from("thermostat@hermess.home.test"), IQ.Type.set, null);
            drop.addExtension(new UnsubscribeExtension(XMPPTransport.getInstance().get().getUser().toString(),
                    "temperature"));
            bob.createStanzaCollectorAndSend(drop).nextResultOrThrow();
            setTemperature(thermostat, "19.5");
            // Three seconds without the new value shows the subscription really is gone.
            assertFalse(Host.runUntil(() -> "19.5".equals(temperature(home)), 3000));

            // A minute after the view was loaded, the app subscribes again.
            Host.runUntil(() -> false, loaded + 65000 - System.currentTimeMillis());
            // A new value, different from the one missed before, so seeing it proves the new
            // subscription.
            setTemperature(thermostat, "18.5");
            assertTrue(Host.runUntil(() -> "18.5".equals(temperature(home)), 20000));
        } finally {
            leave(bob, thermostat);
            Host.stopServices();
        }
    }

    /**
     * The server's clock is set one hour ahead, and the app must show its sync button, explain the
     * difference and set the time.
     */
    @Test
    public void aClockThatDiffersFromTheServersIsSetFromItsButton() throws Exception {
        ClientConnection bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
        try {
            // The server's clock runs an hour ahead.
            bob.connect();
            bob.login("test");
            CountDownLatch set = new CountDownLatch(1);
            // 3600000 ms is one hour ahead of the local clock.
            new Time(bob, "hermess.home.test").setTime(new Timestamp(System.currentTimeMillis() + 3600000L), new Time.TimeSetListener() {
                @Override
                public void onSuccess(Boolean timestampSet) {
                    set.countDown();
                }

                // Left empty, so a failed set shows up as the latch timing out.
                @Override
                public void onError(Error error) {
                }
            });
            assertTrue(set.await(10, TimeUnit.SECONDS));

            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            View button = home.findViewById(R.id.time_synchronization);
            // The button appears only once the app has compared its clock with the server's.
            assertTrue(Host.runUntil(() -> button.getVisibility() == View.VISIBLE, 20000));
            button.performClick();
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TimeSynchronizationDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 20000));
            // The minute count is matched as any digits, since the exact difference depends on
            // elapsed time.
            assertTrue(shownMessage(), shownMessage().matches(
                    "The time of home\\.test is \\d+ minutes ahead\\. Set the time of the server\\?"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The button hides again once the server's time has been set.
            assertTrue(Host.runUntil(() -> button.getVisibility() == View.GONE, 20000));
        } finally {
            // Disconnects the second user, which connected before the try.
            bob.disconnect();
            Host.stopServices();
        }
    }

    /**
     * Sets the thermostat back to the temperature that the other tests start from, and leaves.
     */
    static void leave(ClientConnection bob, Device thermostat) throws InterruptedException {
        // Only an authenticated connection can send the set, so a test that failed before logging
        // in leaves the thermostat alone.
        if (bob.isAuthenticated()) {
            setTemperature(thermostat, "21.5");
            bob.disconnect();
        }
    }

    /**
     * As another user's app sets it, once the device has answered.
     */
    static void setTemperature(Device thermostat, String value) throws InterruptedException {
        // Counts down on success and on error alike, so it waits for any answer, not only a
        // success.
        CountDownLatch answered = new CountDownLatch(1);
        thermostat.set("temperature", DeviceData.NAMESPACE_DEVICE, value, null, new DeviceSetResult() {
            @Override
            public void onSetSuccess() {
                answered.countDown();
            }

            @Override
            public void onSetError(Error error) {
                answered.countDown();
            }
        });
        // Ten seconds without an answer fails the calling test.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }

    /**
     * As a doorphone sends it to the signed-in app
     */
    private static IQ doorphone(String state) {
        // Builds a doorphone set IQ with only id, camera and state attributes; the state decides
        // how the app should answer.
        IQ doorphone = new IQ(DoorphoneIQ.ELEMENT_NAME, DoorphoneIQ.NAMESPACE) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("id", "8").attribute("camera", "camera@hermess.home.test").attribute("state", state);
                xml.setEmptyElement();
                return xml;
            }
        };
        doorphone.setType(IQ.Type.set);
        // Reads the current connection's user, so it may only be called once the app's session is
        // up.
        doorphone.setTo(XMPPTransport.getInstance().get().getUser());
        return doorphone;
    }

    /**
     * Returns the text of the first shown notification, the session status, or null when none is
     * shown.
     */
    private static String statusText() {
        NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * After the session stops and the account holds an outdated XMPP token, the scheduled restart
     * job must reconnect and store a fresh token.
     */
    @Test
    public void theRestartThatTheStoppedSessionSchedulesRenewsAnOutdatedXMPPPassword() throws Exception {
        try {
            HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // Stopping the session is what schedules the restart job read below.
            Host.stopServices();
            AccountManager accounts = AccountManager.get(application());
            Account anna = accounts.getAccountsByType(application().getString(R.string.account_type))[0];
            // Replaces the stored XMPP password, so the restart must renew it from the server.
            accounts.setPassword(anna, "an-outdated-xmpp-token");

            // The system runs the job once a network is there.
            JobInfo job = ((JobScheduler) application().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
            // The job is started by hand with its id and extras, as the system would run it once a
            // network is up.
            Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(new JobParameters(null,
                    null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // The account's password must now be the renewed XMPP token, not the outdated one.
            assertEquals("anna-xmpp-token", accounts.getPassword(anna));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * With the REST token dropped, a new Home must sign in again from the account's stored
     * password.
     */
    @Test
    public void theAppOpenedWithoutItsTokenSignsInAgainWithTheKeptPassword() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            Host.stopServices();
            // Finishes the old activity, so only the new Home drives the restart.
            home.finish();
            // The REST client and the account drop their token, as signing out leaves them; the password stays.
            RESTClient.getInstance().invalidate();

            // A new Home with no Intent, as the app opened again.
            Home again = Robolectric.buildActivity(Home.class).setup().get();
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // The same navigation tree proves the REST side signed in again too.
            assertEquals(Arrays.asList("Home", "Ground floor", "Security"),
                    HomeStart.texts(again.findViewById(R.id.activity_home_navigation_tree)));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * A boot-completed broadcast must restart the stopped session.
     */
    @Test
    public void theSessionStartsAgainWhenTheDeviceHasStarted() throws Exception {
        try {
            HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            Host.stopServices();
            // Confirms the session is really down before the broadcast.
            assertFalse(SmackService.getState() == SmackService.State.CONNECTED);

            // As the system hands its start to the app's receiver
            new EventReceiver().onReceive(application(), new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The temperature that the thermostat's card shows.
     */
    private static String temperature(Home home) {
        // Reads the temperature value shown on the thermostat's card, through DeviceCardsTest's
        // card lookup.
        return DeviceCardsTest.value(home, "thermostat@hermess.home.test", "temperature");
    }
}
