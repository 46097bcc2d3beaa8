/*
 * End-to-end tests of the started app's device cards. Each test signs in and waits on
 * Host.runUntil until the card data shows a known value. It then acts on a card, the selection
 * panel, the history panel or a home-screen widget as a user would, and waits again until the card
 * data shows the device's answer. Helpers find a device's card by scrolling the list to it, and
 * they read values from the bundles of home.adapterCard rather than from the views. Every test
 * stops the services in finally. Widget tests hand the widget's broadcasts to its provider by
 * hand.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.fragment.HistoryFragment;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.history.History;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.CardWidgetSettingsPage;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.activity.ActivityColorPicker;
import com.pelvalin.widget.activity.ActivityPasscode;
import com.pelvalin.widget.activity.ActivitySelection;
import com.pelvalin.widget.activity.WidgetManagerActivity;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.manager.UpdateManager;
import com.pelvalin.xmpp.smack.SmackService;
import com.pelvalin.xmppservice.DeviceManager;
import com.pelvalin.xmppservice.eventbus.state.Delegation;

import com.rarepebble.colorpicker.ColorPickerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The device cards of the started app against the stand-ins of this machine (stubs/start.sh): what a tap on a card
 * sends, and what the card shows of the device's answer.
 */
public class DeviceCardsTest extends AppTest {

    /**
     * The jids of the devices the tests drive; feature() and card() look them up among the members
     * of each bundle.
     */
    private static final String LAMP = "lamp@hermess.home.test";
    private static final String THERMOSTAT = "thermostat@hermess.home.test";
    private static final String ALARM = "alarm@hermess.home.test";
    private static final String GATE = "gate@hermess.home.test";

    /**
     * Turns the lamp off, on and off, so that at least two of the three taps change it whatever
     * state it starts in. Each step waits up to twenty seconds for the card data to show the new
     * value.
     */
    @Test
    public void theSwitchOfACardTurnsTheLampOnAndOff() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> known(value(home, LAMP, "switch")), 20000));
            // The side that is shown as active sends nothing.
            for (String value : new String[]{"off", "on", "off"}) {
                card(home, LAMP).findViewById("on".equals(value) ? R.id.card_item_bistable_button_positive
                        : R.id.card_item_bistable_button_negative).performClick();
                // The value is the assertion message, so a failure tells which step did not
                // arrive.
                assertTrue(value, Host.runUntil(() -> value.equals(value(home, LAMP, "switch")), 20000));
            }
        } finally {
            // Stops the services even when an assertion failed; AppTest's endProcess calls it
            // again afterwards.
            Host.stopServices();
        }
    }

    /**
     * Without its passcode the gate's trigger is refused: the row's error set holds the
     * passcode-required text and a dialog asks for the code. With the code, the trigger goes
     * through, which shows as a new timestamp on the feature.
     */
    @Test
    public void aCommandTheDeviceRefusesShowsItsErrorOnTheRowAndAsksForThePasscode() throws Exception {
        try {
            Home home = signInSeeing(GATE, "open-close");
            // No request went before the login had ended, so the row starts without a mark.
            assertTrue(feature(home, GATE, "trigger").getErrorSet().isEmpty());
            // The gate opens once only with its passcode.
            card(home, GATE).findViewById(R.id.card_item_button_button).performClick();
            // Compared as text, since the row's error set is checked with contains on this string.
            String asked = application().getString(R.string.not_authorized_passcode_required);
            assertTrue(Host.runUntil(() -> feature(home, GATE, "trigger").isShowErrorLayout()
                    && feature(home, GATE, "trigger").getErrorSet().contains(asked), 20000));

            // which the user is asked for, and the command goes again with it
            java.util.Date refused = feature(home, GATE, "trigger").getTimestamp();
            // The refusal already set a timestamp, so success is detected below as a timestamp
            // different from this one.
            assertTrue(refused != null);
            // Cast to the framework AlertDialog, not the support one imported above, because that
            // is the dialog the passcode request opens.
            android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) ask.findViewById(R.id.dialog_input_edit_text)).setText("2468");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.runUntil(() -> feature(home, GATE, "trigger").getTimestamp() != null
                    && !feature(home, GATE, "trigger").getTimestamp().equals(refused), 20000));
            // The device's answer clears the row's marks.
            assertTrue(feature(home, GATE, "trigger").getErrorSet().isEmpty());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The collapse image toggles the content between GONE and VISIBLE. idleMainLooper runs the
     * posted work before visibility is read, and card() is looked up again after each click
     * because the list may rebind the item.
     */
    @Test
    public void aCardCollapsesAndOpensAgain() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> known(value(home, LAMP, "switch")), 20000));
            card(home, LAMP).findViewById(R.id.card_bundle_collapse_image).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, card(home, LAMP).findViewById(R.id.card_bundle_content).getVisibility());
            card(home, LAMP).findViewById(R.id.card_bundle_collapse_image).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, card(home, LAMP).findViewById(R.id.card_bundle_content).getVisibility());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The thermostat's setter sends its value only on apply: one step up from the shown
     * temperature. The dimmer sends when a drag ends, at 40.
     */
    @Test
    public void theSetterAndTheDimmerSendWhatWasChosen() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> known(value(home, THERMOSTAT, "demand-temperature"))
                    && known(value(home, LAMP, "demand-dim")), 20000));

            View thermostat = card(home, THERMOSTAT);
            // Truncated to a whole number and widened back to float, so a shown 21.0 or 21.5 both
            // give 21.0. The expected text below is then String.valueOf(22.0f), that is 22.0,
            // which the device's answer must read exactly.
            float shown = (int) Float.parseFloat(value(home, THERMOSTAT, "demand-temperature"));
            thermostat.findViewById(R.id.card_item_setter_positive).performClick();
            thermostat.findViewById(R.id.card_item_setter_apply).performClick();
            assertTrue(Host.runUntil(() -> String.valueOf(shown + 1f).equals(value(home, THERMOSTAT, "demand-temperature")), 20000));

            SeekBar dimmer = card(home, LAMP).findViewById(R.id.card_item_seekbar_seekbar);
            dimmer.setProgress(40);
            // setProgress alone does not end a drag, so the card's listener is called as the end
            // of a drag would call it.
            Shadows.shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
            // The device takes a fraction, which the card shows as a percentage.
            assertTrue(Host.runUntil(() -> "40".equals(value(home, LAMP, "demand-dim")), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Sets the lamp's colour through the card's picker dialog. The device must report the hue as a
     * fraction of the circle and the saturation unchanged at 0.5.
     */
    @Test
    public void theColourPickedOnTheCardReachesTheLampAsHueSaturationAndValue() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // The connected state is required too, so the pick is not made before the session can
            // send it.
            assertTrue(Host.runUntil(() -> colour(home, "hue") != null
                    && SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // Picks a hue far from the current one so that a change shows: a current hue below 0.4
            // of the circle (144 degrees) gets 180 degrees, any other gets 36.
            float hue = Float.parseFloat(colour(home, "hue")) < 0.4f ? 180f : 36f;

            card(home, LAMP).findViewById(R.id.card_item_color_button).performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ((ColorPickerView) picker.findViewById(R.id.hexEdit).getParent()).setColor(Color.HSVToColor(new float[]{hue, 0.5f, 1f}));
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The device takes the hue as a fraction of the circle.
            assertTrue(Host.runUntil(() -> Math.abs(Float.parseFloat(colour(home, "hue")) - hue / 360f) < 0.01f, 20000));
            assertEquals(0.5f, Float.parseFloat(colour(home, "saturation")), 0.01f);
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Opens the alarm's mode list from the card and picks the other of away and stay; the alarm
     * must then report that mode.
     */
    @Test
    public void theArmModeIsChosenFromItsList() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> armMode(home) != null, 20000));
            String from = armMode(home);
            // Any mode but away leads to away, so a disarmed alarm is switched to away.
            String to = "away".equals(from) ? "stay" : "away";

            // The card row showing the current mode's text is the one that opens the list.
            shownWithText(card(home, ALARM), from).performClick();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // The list shows label strings, so the wanted item is found by its label and not by
            // the mode name.
            String label = application().getString("away".equals(to) ? R.string.state_away : R.string.state_stay);
            ListAdapter items = choice.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                // Every item whose label matches is clicked; with distinct labels that is one
                // click.
                if (label.equals(items.getItem(i).toString())) {
                    choice.getListView().performItemClick(null, i, i);
                }
            }
            assertTrue(Host.runUntil(() -> to.equals(armMode(home)), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Builds a switch history whose size ends in 7, then selects the switch and opens its history
     * panel. It pages back and forth, searches for a text, changes the page size, and asks from a
     * date with no events. The tall screen qualifier lets a whole page of ten fit.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void aLongPressSelectsAFeatureWhoseHistoryThePanelShowsPageByPageSearchedAndFromAChosenDate() throws Exception {
        try {
            Home home = signInSeeing(LAMP, "switch");
            // The lamp is turned 22 times or a few more, so that its switch has more history than two pages of ten
            // and seven events for a last page.
            int before = switchEvents();
            // The total before + turns always ends in 7, since floorMod(7 - 22 - before, 10) adds
            // what is needed after 22 turns. For before = 0 it gives 5, so there are 27 turns and
            // 27 events; for before = 13 it gives 2, so there are 24 turns and 37 events.
            int turns = 22 + Math.floorMod(7 - 22 - before, 10);
            for (int i = 0; i < turns; i++) {
                String from = value(home, LAMP, "switch");
                card(home, LAMP).findViewById("on".equals(from) ? R.id.card_item_bistable_button_negative
                        : R.id.card_item_bistable_button_positive).performClick();
                // Each tap waits for the value to change, so no tap is sent before the previous
                // change arrived.
                assertTrue(Host.runUntil(() -> !from.equals(value(home, LAMP, "switch")), 20000));
            }
            select(home, LAMP, R.id.card_item_bistable_button_positive);

            assertTrue(home.findViewById(R.id.home_fragment_selected_feature_layout).isShown());
            RecyclerView selected = home.findViewById(R.id.home_fragment_selected_feature_list);
            // The long press selected one feature, so the selection panel lists one row.
            assertEquals(1, selected.getAdapter().getItemCount());

            // Its history, from the history service of its domain
            home.findViewById(R.id.home_fragment_selected_feature_history).performClick();
            // The history panel is taken from the app's fragment state manager as the current
            // fragment, not searched for in the view tree.
            HistoryFragment history = (HistoryFragment) FragmentStateManager.getInstance().getCurrentFragment();
            // There are at least 27 events, so the first page is a full ten.
            assertTrue(Host.runUntil(() -> history.getView() != null && ((RecyclerView) history.getView()
                    .findViewById(R.id.paginate_recycler_view)).getAdapter().getItemCount() == 10, 20000));
            RecyclerView events = history.getView().findViewById(R.id.paginate_recycler_view);
            // The left arrow turns to the events before them, the right one back (the screen shows a whole page).
            assertTrue(Host.runUntil(() -> events.getChildCount() == 10, 20000));
            List<String> newest = times(events);
            history.getView().findViewById(R.id.paginate_previous_page).performClick();
            assertTrue(Host.runUntil(() -> !newest.equals(times(events)), 20000));
            history.getView().findViewById(R.id.paginate_next_page).performClick();
            assertTrue(Host.runUntil(() -> newest.equals(times(events)), 20000));
            // Page by page, the left arrow comes to the oldest seven.
            for (int page = 0; page < (before + turns) / 10; page++) {
                List<String> shown = times(events);
                history.getView().findViewById(R.id.paginate_previous_page).performClick();
                // Not asserted: the wait only lets the page change, and the count of seven below
                // is the check.
                Host.runUntil(() -> !shown.equals(times(events)), 5000);
            }
            assertEquals(7, events.getChildCount());
            // As many clicks back to the newest page, without waiting between them.
            for (int page = 0; page < (before + turns) / 10; page++) {
                history.getView().findViewById(R.id.paginate_next_page).performClick();
            }
            // A search marks the values that hold its text.
            home.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            ((SearchView) ((Toolbar) history.getView().findViewById(R.id.activity_home_toolbar)).getMenu()
                    .findItem(R.id.action_search).getActionView())
                    .setQuery("on", false);
            // Runs what setQuery posted before the marks are read.
            ShadowLooper.idleMainLooper();
            assertTrue(marked(shownWithText(events, "on")));
            // off holds no on, so it must stay unmarked: the mark follows the text, not every
            // value.
            assertFalse(marked(shownWithText(events, "off")));
            // A page of 25 shows more of them.
            ((android.widget.Spinner) history.getView().findViewById(R.id.fragment_history_events_number)).setSelection(1);
            // Only more than ten items is checked, not a count of 25.
            assertTrue(Host.runUntil(() -> events.getAdapter().getItemCount() > 10, 20000));

            // from a date before any of them: there are none
            TextView date = history.getView().findViewById(R.id.paginate_search_layout_date_search);
            date.setText("2000-01-01 00:00:00");
            // The date search is started by a key-down of Enter on the field after its text is
            // set.
            date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            String none = application().getString(R.string.warning_fragment_history_no_events);
            // Searched in the whole window, since the warning is not a row of the event list.
            assertTrue(Host.runUntil(() -> shownWithText(home.getWindow().getDecorView(), none) != null, 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The number of events in the history of the lamp's switch, asked on the app's connection as it asks.
     */
    private static int switchEvents() throws InterruptedException {
        // The listener answers on another thread, so the latch makes the caller wait for either
        // answer; an error leaves found empty, and the count is then zero.
        CountDownLatch answered = new CountDownLatch(1);
        // Copy-on-write, since it is filled on the listener's thread and read on the test's
        // thread.
        List<Object> found = new CopyOnWriteArrayList<>();
        // Uses the app's own transport and device objects, so the count is of the same history the
        // panel shows.
        XMPPTransport.getInstance().get().getDevice(LAMP).getHistory().retrieveHistoryEvents(null, null, null,
                "feature=switch", new History.HistoryListener() {
                    @Override
                    public void onEvents(List<HistoryIQ.Event> events) {
                        found.addAll(events);
                        answered.countDown();
                    }

                    @Override
                    public void onError(Error error) {
                        answered.countDown();
                    }
                });
        // A missing answer within ten seconds fails here rather than as a wrong count.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        return found.size();
    }

    /**
     * A value counts as marked when its text is a Spanned holding at least one BackgroundColorSpan
     * over its length; a plain String is never marked.
     */
    private static boolean marked(View value) {
        CharSequence text = ((TextView) value).getText();
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
    }

    /**
     * Signs in, and returns Home once the device's feature shows a value and the session is connected.
     */
    private static Home signInSeeing(String jid, String feature) throws Exception {
        Home home = HomeStart.signIn("anna@home.test", "anna-pass");
        // Both conditions must hold at once, since a shown value alone does not prove the session
        // is connected.
        assertTrue(Host.runUntil(() -> known(value(home, jid, feature))
                && SmackService.getState() == SmackService.State.CONNECTED, 20000));
        return home;
    }

    /**
     * The times of the events that the history shows, in its order (events of one second may come in either order).
     */
    private static List<String> times(View events) {
        // Keeps only the texts that start with a yyyy-MM-dd date and a space, so two lists are
        // equal when the same events are shown, whatever else the rows hold.
        return HomeStart.texts(events).stream().filter(text -> text.matches("\\d{4}-\\d\\d-\\d\\d .*"))
                .collect(Collectors.toList());
    }

    /**
     * Sends the widget provider a passcode-required intent as a home-screen card would, which
     * starts ActivityPasscode. The code typed there triggers the gate, which shows as a new
     * timestamp on the trigger.
     */
    @Test
    public void thePasscodeTypedForAHomeScreenCardOpensTheGate() throws Exception {
        try {
            Home home = signInSeeing(GATE, "open-close");
            select(home, GATE, R.id.card_item_button_button);
            home.findViewById(R.id.home_fragment_selected_feature_export).performClick();
            // Read after the export and before the passcode, so a later, different timestamp comes
            // from the passcode's command.
            java.util.Date before = feature(home, GATE, "trigger").getTimestamp();

            // As the card asks its provider for the passcode of its trigger
            Intent ask = new Intent(application(), CardWidgetProvider.class)
                    .setAction(BuildManager.ACTION_WIDGET_FEATURE_STATE_CHANGED).putExtra("username", "anna@home.test")
                    .putExtra("jid", GATE).putExtra("feature", "trigger").putExtra("namespace", DeviceData.NAMESPACE_DEVICE)
                    .putExtra("type", UpdateManager.IntentType.PASSCODE_REQUIRED.ordinal());
            // Called directly because Robolectric does not deliver this broadcast to the provider.
            new CardWidgetProvider().onReceive(application(), ask);
            // Takes the activity that the provider started in answer to the intent.
            ActivityPasscode passcode = Host.startNextActivity(ActivityPasscode.class);
            ((TextView) passcode.findViewById(R.id.widget_editor_edit)).setText("2468");
            passcode.findViewById(R.id.widget_editor_button_ok).performClick();
            assertTrue(Host.runUntil(() -> feature(home, GATE, "trigger").getTimestamp() != null
                    && !feature(home, GATE, "trigger").getTimestamp().equals(before), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Starts the widget's colour picker directly, with the intent the card's colour button would
     * use, and sets a hue as the picker on the card did. The lamp must report that hue as a
     * fraction of the circle.
     */
    @Test
    public void theColourPickedFromAHomeScreenCardReachesTheLamp() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> colour(home, "hue") != null
                    && SmackService.getState() == SmackService.State.CONNECTED, 20000));
            float hue = Float.parseFloat(colour(home, "hue")) < 0.4f ? 180f : 36f;

            // As the card's colour button starts it
            Intent pick = new Intent(application(), ActivityColorPicker.class).putExtra("jid", LAMP)
                    .putExtra("namespace", DeviceData.NAMESPACE_DEVICE).putExtra("value", Color.RED);
            // Color.RED is only the picker's starting value; setColor replaces it before OK is
            // pressed.
            ActivityColorPicker picker = Robolectric.buildActivity(ActivityColorPicker.class, pick).setup().get();
            ((ColorPickerView) picker.findViewById(R.id.widget_activity_color_picker_color_picker))
                    .setColor(Color.HSVToColor(new float[]{hue, 0.5f, 1f}));
            picker.findViewById(R.id.widget_activity_color_picker_button_ok).performClick();
            assertTrue(Host.runUntil(() -> Math.abs(Float.parseFloat(colour(home, "hue")) - hue / 360f) < 0.01f, 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Starts the widget's selection activity with the alarm's modes, as the card's arm button
     * would, and picks the other of away and stay.
     */
    @Test
    public void theArmModeChosenFromAHomeScreenCardReachesTheAlarm() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> armMode(home) != null, 20000));
            String to = "away".equals(armMode(home)) ? "stay" : "away";

            // As the card's arm button starts it
            Intent choice = new Intent(application(), ActivitySelection.class).setAction("startNewActivity")
                    .putExtra("jid", ALARM).putExtra("namespace", DeviceData.NAMESPACE_DEVICE).putExtra("feature", "arm")
                    .putExtra("value", armMode(home))
                    .putStringArrayListExtra("featureStates", new ArrayList<>(Arrays.asList("away", "stay", "disarm")));
            // The current mode goes in as value, and featureStates lists the modes the activity
            // offers.
            ActivitySelection selection = Robolectric.buildActivity(ActivitySelection.class, choice).setup().get();
            ListView states = selection.findViewById(R.id.activity_selection_view_list);
            String label = application().getString("away".equals(to) ? R.string.label_state_away : R.string.label_state_stay);
            for (int i = 0; i < states.getAdapter().getCount(); i++) {
                // This list's items are label strings compared with equals directly, unlike the
                // dialog list above, whose items are compared through toString.
                if (label.equals(states.getAdapter().getItem(i))) {
                    states.performItemClick(states.getAdapter().getView(i, null, states), i, i);
                }
            }
            assertTrue(Host.runUntil(() -> to.equals(armMode(home)), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The home screen as a host: it applies a widget's partial updates to the card it shows, which Robolectric's
     * AppWidgetManager does not.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Reapplies the partial RemoteViews to the view the shadow keeps for the widget, so later
         * getViewFor calls show the change.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(application(), getViewFor(appWidgetId));
        }
    }

    /**
     * Exports the lamp's switch, then opens the widget settings page. Its edit button must start
     * WidgetManagerActivity, and its delete button must empty both the stored descriptions and the
     * list.
     */
    @Test
    public void aSelectionExportedAsAWidgetIsEditedOrDeletedFromTheWidgetSettingsPage() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> known(value(home, LAMP, "switch")), 20000));
            select(home, LAMP, R.id.card_item_bistable_button_positive);
            home.findViewById(R.id.home_fragment_selected_feature_export).performClick();
            // Opened for widget id 1, which no createWidget call made; the test uses only the
            // page's list of exports.
            CardWidgetSettingsPage page = Robolectric.buildActivity(CardWidgetSettingsPage.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get();
            ListView exported = page.findViewById(R.id.widget_config_scrollView);
            // The row is built from the adapter and never attached to the list, but its buttons'
            // click handlers still run.
            View row = exported.getAdapter().getView(0, null, exported);

            // Its edit button opens it in the widget manager; its delete button removes it.
            row.findViewById(R.id.feature_label_edit_button).performClick();
            assertEquals(WidgetManagerActivity.class.getName(),
                    Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            row.findViewById(R.id.feature_label_delete_button).performClick();
            // The stored widget descriptions of the signed-in user must be empty, not only the
            // shown list.
            assertTrue(WidgetPersistency.loadWidgetDescriptions("anna@home.test").isEmpty());
            assertEquals(0, exported.getAdapter().getCount());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Places a widget for the lamp's switch and checks that its other side turns the lamp. After
     * the services stop, the row must show an error mark whose message is the disconnected status.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void aSelectionExportedAsAWidgetIsPlacedOnTheHomeScreenWhereItsSwitchTurnsTheLampUntilTheSessionEnds() throws Exception {
        try {
            Home home = signInSeeing(LAMP, "switch");
            // The first row's error container is the one placeWidget waits on to hide.
            int widgetId = placeWidget(home, LAMP, R.id.card_item_bistable_button_positive, R.id.card_item_bistable_error_container_0);

            // Its other side turns the lamp.
            String from = value(home, LAMP, "switch");
            // Taps the side opposite the current value, so the value must change.
            tapWidget(widgetId, "on".equals(from) ? R.id.card_item_bistable_negative_0 : R.id.card_item_bistable_positive_0);
            assertTrue(Host.runUntil(() -> !from.equals(value(home, LAMP, "switch")), 20000));

            // Once the session ends, the card marks its row, and a tap on the mark tells why.
            Host.stopServices();
            // Taken once: WidgetHost reapplies updates to this same view, so it shows the later
            // changes.
            View card = Shadows.shadowOf(AppWidgetManager.getInstance(application())).getViewFor(widgetId);
            assertTrue(Host.runUntil(() -> card.findViewById(R.id.card_item_bistable_error_container_0).getVisibility()
                    == View.VISIBLE, 20000));
            // The error icon's tap goes through the provider like any other tap, and the provider
            // shows the message row.
            tapWidget(widgetId, R.id.card_item_bistable_error_0);
            assertEquals(View.VISIBLE, card.findViewById(R.id.card_item_bistable_error_message_0).getVisibility());
            // The message must be the app's disconnected status text.
            assertEquals(application().getString(R.string.status_disconnected),
                    ((TextView) card.findViewById(R.id.card_item_bistable_error_message_text_0)).getText().toString());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Places a widget for the gate's trigger and taps it until its row is marked, then checks that
     * the mark's message is shown and not empty.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void aCommandTheDeviceRefusesFromAHomeScreenCardMarksItsRowWhoseMarkTellsWhy() throws Exception {
        try {
            Home home = signInSeeing(GATE, "open-close");
            int widgetId = placeWidget(home, GATE, R.id.card_item_button_button, R.id.card_item_button_error_container_0);

            // The gate's trigger asks for a passcode, which the card does not send. Each tap also checks the
            // card's subscription, whose answer, when it comes after the refusal, clears the mark: the user taps again.
            View card = Shadows.shadowOf(AppWidgetManager.getInstance(application())).getViewFor(widgetId);
            boolean marked = false;
            // At most three taps, each followed by two seconds of running; the loop stops at the
            // first tap that leaves the mark shown.
            for (int tap = 0; tap < 3 && !marked; tap++) {
                tapWidget(widgetId, R.id.card_item_button_button_0);
                // A condition that is never true makes runUntil just run the app for the given
                // milliseconds; its false result is ignored.
                Host.runUntil(() -> false, 2000);
                marked = card.findViewById(R.id.card_item_button_error_container_0).getVisibility() == View.VISIBLE;
            }
            assertTrue(marked);
            tapWidget(widgetId, R.id.card_item_button_error_0);
            assertEquals(View.VISIBLE, card.findViewById(R.id.card_item_button_error_message_0).getVisibility());
            // Only a non-empty message is required; its wording is not fixed.
            assertFalse(((TextView) card.findViewById(R.id.card_item_button_error_message_text_0)).getText().toString()
                    .isEmpty());
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Two taps on the widget's plus step must send nothing until apply; after apply the thermostat
     * must report a higher value than before.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void aHomeScreenSetterKeepsItsStepsUntilTheyAreSentToTheThermostat() throws Exception {
        try {
            Home home = signInSeeing(THERMOSTAT, "demand-temperature");
            int widgetId = placeWidget(home, THERMOSTAT, R.id.card_item_setter_value, R.id.card_item_setter_error_container_0);

            String from = value(home, THERMOSTAT, "demand-temperature");
            tapWidget(widgetId, R.id.card_item_setter_positive_0);
            tapWidget(widgetId, R.id.card_item_setter_positive_0);
            // One second for any request the taps might have sent; the value must still be
            // unchanged after it.
            Host.runUntil(() -> false, 1000);
            assertEquals(from, value(home, THERMOSTAT, "demand-temperature"));
            tapWidget(widgetId, R.id.card_item_setter_apply_0);
            // Only a rise is checked, not the two steps' size.
            assertTrue(Host.runUntil(() -> Float.parseFloat(value(home, THERMOSTAT, "demand-temperature"))
                    > Float.parseFloat(from), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Selects the row of a device's card by a long press, exports it from the selection panel, and places a
     * card widget for it through the widget's settings page; returns the widget, once the session has given it
     * the device's state (its first row's error container hides).
     */
    private static int placeWidget(Home home, String jid, int rowView, int errorContainer) throws Exception {
        select(home, jid, rowView);
        home.findViewById(R.id.home_fragment_selected_feature_export).performClick();

        // The home screen places a card widget, whose settings page lists what was exported.
        AppWidgetManager widgets = AppWidgetManager.getInstance(application());
        // Creates a widget of the card provider with the card layout and returns its id.
        int widgetId = Shadows.shadowOf(widgets).createWidget(CardWidgetProvider.class, R.layout.card_layout);
        CardWidgetSettingsPage page = Robolectric.buildActivity(CardWidgetSettingsPage.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ListView exported = page.findViewById(R.id.widget_config_scrollView);
        // The export above is expected to be the only one listed.
        assertEquals(1, exported.getAdapter().getCount());
        // Choosing the one exported item configures the widget and finishes the page.
        exported.performItemClick(exported.getAdapter().getView(0, null, exported), 0, 0);
        assertTrue(page.isFinishing());
        assertTrue(Host.runUntil(() -> Shadows.shadowOf(widgets).getViewFor(widgetId)
                .findViewById(errorContainer).getVisibility() != View.VISIBLE, 20000));
        return widgetId;
    }

    /**
     * A long press on the feature row of a device's card that holds the view, which selects the feature.
     */
    static void select(Home home, String jid, int rowView) {
        View row = card(home, jid).findViewById(rowView);
        // Climbs from the given view to the first ancestor that takes long clicks, since the row
        // rather than its button holds the long-press handler.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // Runs what the long press posted, so the selection panel is shown before the caller reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A tap on a view of the card widget. The system hands the card's broadcast to its provider, which
     * Robolectric leaves undelivered.
     */
    private static void tapWidget(int widgetId, int view) {
        // Clicks the view in the widget's current layout, which sends the card's broadcast.
        Shadows.shadowOf(AppWidgetManager.getInstance(application())).getViewFor(widgetId).findViewById(view).performClick();
        List<Intent> sent = Shadows.shadowOf(application()).getBroadcastIntents();
        // The latest broadcast is taken as the one this click sent, and a new provider receives
        // it.
        new CardWidgetProvider().onReceive(application(), sent.get(sent.size() - 1));
        // Runs what the provider posted, so the widget view is updated before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Registers a plain subscriber after the session connects, asks DeviceManager to activate the
     * lamp's delegation for one hour (PT1H), and expects exactly one result, in the ACTIVATE state
     * and without an error.
     */
    @Test
    public void aDelegationRequestRunsTheHandlerOfItsOwnState() throws Exception {
        DelegationResults listener = new DelegationResults();
        List<Delegation> results = listener.results;
        try {
            HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            EventBus.getDefault().register(listener);

            DeviceManager.getInstance().activeDelegation(LAMP, "PT1H");
            assertTrue(Host.runUntil(() -> !results.isEmpty(), 20000));
            // Two more seconds give a second result time to arrive, so a duplicate post fails the
            // count of one.
            Host.runUntil(() -> false, 2000);
            assertEquals(1, results.size());
            assertEquals(com.pelvalin.xmppservice.eventbus.event.Delegation.State.ACTIVATE, results.get(0).getState());
            assertNull(results.get(0).getError());
        } finally {
            // Unregistered in finally, so the subscriber does not stay on the default bus; AppTest
            // then drops the bus.
            EventBus.getDefault().unregister(listener);
            Host.stopServices();
        }
    }

    /**
     * What the session reports of delegation requests.
     */
    public static class DelegationResults {
        /**
         * Copy-on-write, because results are added on the posting thread while the test reads them
         * on its own.
         */
        final List<Delegation> results = new CopyOnWriteArrayList<>();

        /**
         * The default thread mode is POSTING, so the handler runs on whatever thread posted the
         * result.
         */
        @Subscribe
        public void onDelegation(Delegation result) {
            results.add(result);
        }
    }

    /**
     * Until its device answers, a card shows N/A.
     */
    private static boolean known(String value) {
        // A null value means the card data has no such feature yet.
        return value != null && !"N/A".equals(value);
    }

    /**
     * An attribute of the lamp's colour, once its device has told it.
     */
    private static String colour(Home home, String attribute) {
        BundleData.DeviceData.FeatureData colour = feature(home, LAMP, "color");
        // Null both when the lamp has no colour feature yet and when the feature has no
        // attributes.
        return colour == null || colour.getAttributes() == null ? null : colour.getAttributes().get(attribute);
    }

    private static String armMode(Home home) {
        BundleData.DeviceData.FeatureData arm = feature(home, ALARM, "arm");
        // The mode is an attribute of the arm feature, not its value.
        return arm == null || arm.getAttributes() == null ? null : arm.getAttributes().get("mode");
    }

    /**
     * The shown text view under a view that reads the text.
     */
    static View shownWithText(View view, String text) {
        return view.getVisibility() != View.VISIBLE ? null : withText(view, text, true);
    }

    /**
     * The text view under a view that reads the text, shown or not.
     */
    static View withText(View view, String text) {
        return withText(view, text, false);
    }

    /**
     * Depth-first, with children in order. When shown is set, a view that is not VISIBLE hides its
     * whole subtree.
     */
    private static View withText(View view, String text, boolean shown) {
        if (shown && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text only, so on finds a view reading on and not one reading only or
        // online.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text, shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The card of a device, scrolled into the list's view as a user scrolls to it.
     */
    static View card(Home home, String jid) {
        // The first bundle whose members hold the jid gives the adapter position of the card.
        RecyclerView list = home.findViewById(R.id.device_view);
        List<BundleData> bundles = home.adapterCard.getBundles();
        for (int i = 0; i < bundles.size(); i++) {
            if (bundles.get(i).getMembersData().containsKey(jid)) {
                list.scrollToPosition(i);
                // Runs the scroll's posted layout so that the holder exists; before that,
                // findViewHolderForAdapterPosition can return null.
                ShadowLooper.idleMainLooper();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // A device in no bundle has no card, which fails the test.
        throw new AssertionError("no card of " + jid);
    }

    /**
     * The value that the cards hold for a feature of a device.
     */
    static String value(Home home, String jid, String feature) {
        BundleData.DeviceData.FeatureData data = feature(home, jid, feature);
        return data == null ? null : data.getValue();
    }

    private static BundleData.DeviceData.FeatureData feature(Home home, String jid, String feature) {
        for (BundleData bundle : home.adapterCard.getBundles()) {
            BundleData.DeviceData device = bundle.getMembersData().get(jid);
            // Features are stored under a fixed URN prefix followed by the short name. The first
            // bundle that has both the device and the feature is used.
            if (device != null && device.getFeatureByName("urn:hermess:device:" + feature) != null) {
                return device.getFeatureByName("urn:hermess:device:" + feature);
            }
        }
        return null;
    }
}
