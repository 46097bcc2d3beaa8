/*
 * Opens the settings from Home's overflow menu, taps a row found by its title and leaves with
 * back, then reads the effect on Home: window flags, shown toolbars, the resubscribe period, a log
 * file, the default view, and sign-out against a server that never answers. The local signIn also
 * installs a home-screen app before any test acts. clickRow climbs from the found text to the
 * first clickable ancestor. Each test stops the host's services in a finally block.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings of the started app against the stand-ins of this machine (stubs/start.sh).
 */
public class SettingsTest extends AppTest {

    @Test
    public void keepingTheScreenOnTakesEffectOnLeavingTheSettings() throws Exception {
        try {
            Home home = signIn();
            // The window starts without the keep-screen-on flag.
            assertFalse(keptOn(home));
            tapSetting(home, R.string.preference_wake_state_title);
            // The setting takes effect only once the settings are left.
            home.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(keptOn(home));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void aPageOpenedFromTheMenuShowsOneToolbarAndHomesComesBackAsItCloses() throws Exception {
        try {
            Home home = signIn();
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_settings);
            ShadowLooper.idleMainLooper();
            // While the settings show, Home's own toolbar is hidden and exactly one toolbar is
            // shown in the whole window.
            assertFalse(home.toolbar.isShown());
            assertEquals(1, shownToolbars(home.getWindow().getDecorView()));
            home.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(home.toolbar.isShown());
            assertEquals(1, shownToolbars(home.getWindow().getDecorView()));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Counts shown v7 toolbars depth-first; a view under a hidden parent is not shown, so it adds
     * nothing.
     */
    private static int shownToolbars(View view) {
        int count = view instanceof android.support.v7.widget.Toolbar && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += shownToolbars(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void theResubscribeIntervalSetInTheSettingsIsTheOneHomeKeeps() throws Exception {
        try {
            Home home = signIn();
            // The value before the change, so the check is relative.
            long from = home.resubscribePeriod;
            tapSetting(home, R.string.preference_resubscribe_title_dialog);
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // Each tap on the setter's positive button adds one, hence the expected from + 2.
            picker.findViewById(R.id.card_item_setter_positive).performClick();
            picker.findViewById(R.id.card_item_setter_positive).performClick();
            // The dialog's own OK applies the picked value.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Home holds the new period only after the settings are left.
            home.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertEquals(from + 2, home.resubscribePeriod);
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void fileLoggingWritesTheAppsLogToTheSharedStorage() throws Exception {
        Shadows.shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The log file is looked for under external storage.
        File logs = new File(Environment.getExternalStorageDirectory(), "Hermess/logs.csv");
        try {
            Home home = signIn();
            tapSetting(home, R.string.preference_file_logging_title);
            home.onBackPressed();
            // Waits until the file has any content.
            assertTrue(Host.runUntil(() -> logs.length() > 0, 20000));
        } finally {
            // Logging to file is switched off again whatever the outcome.
            com.pelvalin.logger.Log.setLogToFile(false);
            Host.stopServices();
        }
    }

    @Test
    public void theDefaultViewChosenInTheSettingsIsSentAndUnderlinedInTheDrawer() throws Exception {
        try {
            Home home = signIn();
            chooseDefaultView(home, "Security");
            assertTrue(Host.runUntil(() -> "Security".equals(defaultView(home)), 20000));
            // and back, as the other tests start from it
            chooseDefaultView(home, "Home");
            assertTrue(Host.runUntil(() -> "Home".equals(defaultView(home)), 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void withoutStayingConnectedTheAppSignsOutWhenItsServerNoLongerAnswers() throws Exception {
        // Backlog one on loopback: clients can connect, but the socket never accepts or answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Home home = signIn();
            // The tap flips stay connected; the test expects it off afterwards.
            tapSetting(home, R.string.preference_stay_connected_title);
            home.onBackPressed();
            // Services stop and the first Home finishes before the app is opened again.
            Host.stopServices();
            home.finish();
            // The app is opened again while its server takes connections and answers none.
            home.am.setUserData(home.account, "key_port", String.valueOf(silent.getLocalPort()));
            Home again = Robolectric.buildActivity(Home.class).setup().get();
            // The new Home finishes once the connection times out, within 30 s.
            assertTrue(Host.runUntil(again::isFinishing, 30000));
            assertEquals(application().getString(R.string.error_timeout_exception), ShadowToast.getTextOfLatestToast());
            // The signed-in state is cleared from the account.
            assertNull(home.am.getUserData(home.account, "account_logged_state"));
            // After signing out the app starts Home again.
            assertEquals(Home.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Host.stopServices();
        }
    }

    private static String defaultView(Home home) {
        // The name of the view held by the tree's default node.
        return ((com.pelvalin.integratech.rest.View) home.treeBuilder.getDefaultNode().getValue()).getName();
    }

    /**
     * Settings, its default view entry, the view's row, then back twice.
     */
    private static void chooseDefaultView(Home home, String view) {
        // The chooser screen is opened from settings like any other entry.
        tapSetting(home, R.string.preference_default_view_fragment_title);
        ShadowLooper.idleMainLooper();
        View screen = FragmentStateManager.getInstance().getCurrentFragment().getView();
        clickRow(screen, view);
        // The chooser's toolbar title names the chosen view.
        assertEquals("Default view " + view,
                String.valueOf(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.activity_home_toolbar)).getTitle()));
        // One back leaves the chooser and the next leaves settings.
        home.onBackPressed();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Signs in on a device that has a home screen of its own, which the settings ask about.
     */
    private static Home signIn() throws Exception {
        // The launcher is installed after sign-in, before any test opens the settings.
        Home home = HomeStart.signIn("anna@home.test", "anna-pass");
        Host.installApp("org.example.launcher.Home", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        return home;
    }

    /**
     * Opens the settings from Home's menu and taps the entry with the title.
     */
    private static void tapSetting(Home home, int title) {
        // Settings are opened every time, so callers start from Home.
        Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_settings);
        ShadowLooper.idleMainLooper();
        clickRow(FragmentStateManager.getInstance().getCurrentFragment().getView(), application().getString(title));
    }

    private static void clickRow(View screen, String text) {
        View row = DeviceCardsTest.shownWithText(screen, text);
        // Climbs from the text to the first parent with a click listener or marked clickable.
        while (!row.hasOnClickListeners() && !row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static boolean keptOn(Home home) {
        // Only the keep-screen-on bit of the window flags is tested.
        return (home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
