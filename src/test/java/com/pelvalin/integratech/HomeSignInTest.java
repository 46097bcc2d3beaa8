package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.pelvalin.integratech.account.AuthenticatorActivity;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.notification.NotificationIQ;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The app from its launcher activity against the stand-ins of this machine (stubs/start.sh).
 */
public class HomeSignInTest extends AppTest {

    @Test
    public void signInReachesTheViewsOfTheServerAndTheValuesOfTheDevices() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertEquals(Arrays.asList("Home", "Ground floor", "Security"),
                    HomeStart.texts(home.findViewById(R.id.activity_home_navigation_tree)));
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
            assertTrue(HomeStart.cardTexts(home).get(0), HomeStart.cardTexts(home).get(0).startsWith("Living room - Lamp | Light"));
            NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(application().getString(R.string.status_logged_in), Shadows.shadowOf(notifications)
                    .getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void anEmptyPasswordAndAWrongOneAreAnsweredOnTheSignInScreen() throws Exception {
        Robolectric.buildActivity(Home.class).setup();
        AuthenticatorActivity signIn = HomeStart.send("anna@home.test", "");
        assertEquals(application().getString(R.string.label_username_password_recommendation), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        ((TextView) signIn.findViewById(R.id.passwordEditText)).setText("not-her-password");
        signIn.findViewById(R.id.buttonLogin).performClick();
        String badRequest = application().getString(R.string.error_http_bad_request_verbose);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && badRequest.equals(shownMessage()),
                20000));
        assertFalse(signIn.isFinishing());
        assertTrue(signIn.findViewById(R.id.buttonLogin).isEnabled());
    }

    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSessionAnswersTheNotificationsThatReachIt() throws Exception {
        ClientConnection bob = null;
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // The session is up once the devices' values have come.
            assertTrue(Host.runUntil(() -> "21.5".equals(temperature(home)), 20000));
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
            notification.setTo(XMPPTransport.getInstance().get().getUser());
            IQ answer = bob.createStanzaCollectorAndSend(notification).nextResultOrThrow();
            assertEquals(IQ.Type.result, answer.getType());
        } finally {
            if (bob != null) {
                bob.disconnect();
            }
            Host.stopServices();
        }
    }

    /**
     * The temperature that the thermostat's card shows.
     */
    private static String temperature(Home home) {
        for (BundleData bundle : home.adapterCard.getBundles()) {
            BundleData.DeviceData thermostat = bundle.getMembersData().get("thermostat@hermess.home.test");
            if (thermostat != null) {
                return thermostat.getFeatureByName("urn:hermess:device:temperature").getValue();
            }
        }
        return null;
    }
}
