package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelvalin.integratech.account.AuthenticatorActivity;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void aWrongPasswordIsAnsweredOnTheSignInScreen() throws Exception {
        Robolectric.buildActivity(Home.class).setup();
        AuthenticatorActivity signIn = HomeStart.send("anna@home.test", "not-her-password");
        String badRequest = application().getString(R.string.error_http_bad_request_verbose);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(badRequest, message.getText().toString());
        assertFalse(signIn.isFinishing());
        assertTrue(signIn.findViewById(R.id.buttonLogin).isEnabled());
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
