/*
 * Signs in, opens the account page from the overflow menu and waits for the profile email to load,
 * then checks the title. It then installs an app that answers mailto intents and checks that
 * tapping the email starts a SENDTO intent for that address.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvalin.integratech.fragment.AccountFragment;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The signed-in user's profile against the REST stand-in of this machine (stubs/start.sh).
 */
public class ProfileTest extends AppTest {

    @Test
    public void theMenuShowsTheUsersProfileWhoseMailOpensTheMailApp() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_account);
            AccountFragment profile = (AccountFragment) FragmentStateManager.getInstance().getCurrentFragment();
            // The fragment's view can be null until it is created, so the condition checks that
            // before reading the email.
            assertTrue(Host.runUntil(() -> profile.getView() != null && "anna@home.test".equals(
                    ((TextView) profile.getView().findViewById(R.id.activity_info_listview_email)).getText().toString()), 20000));
            assertEquals("Owner", ((TextView) profile.getView().findViewById(R.id.activity_info_title)).getText().toString());

            // A device with a mail app
            Host.installApp("org.example.mail.Compose", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:anna@home.test")));
            profile.getView().findViewById(R.id.activity_info_listview_email).performClick();
            // The next started activity is the one the email tap launched.
            Intent mail = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:anna@home.test", mail.getDataString());
        } finally {
            Host.stopServices();
        }
    }
}
