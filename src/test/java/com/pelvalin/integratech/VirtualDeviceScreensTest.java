/*
 * Drives the virtual device and notification screens end to end under Robolectric. Each test signs
 * in as one user, waits for the XMPP session to connect, opens a screen from Home's overflow menu
 * and works its views. It then checks the outcome by asking the server directly: RESTClient for
 * notifications, and VirtualNodeManager for a virtual device's state and arguments. Waits go
 * through Host.runUntil with a timeout, and each callback query becomes a blocking call through a
 * one-slot queue polled with a timeout. Every test stops the services in a finally block, and the
 * helpers find rows and fields by the name or hint they show rather than by a fixed index.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;

import com.pelvalin.integratech.controller.NotificationInstanceManager;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.data.VirtualDeviceInstanceData;
import com.pelvalin.integratech.fragment.NotificationFragment;
import com.pelvalin.integratech.fragment.VirtualDeviceFragment;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.view.VirtualDeviceParameterDialog;
import com.pelvalin.integratech.view.VirtualDeviceSelectorDialog;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.virt.VirtualNodeManager;
import com.pelvalin.xmpp.smack.SmackService;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The virtual devices and device notifications of the signed-in user against the stand-ins of this machine
 * (stubs/start.sh).
 */
public class VirtualDeviceScreensTest extends AppTest {

    @Test
    public void theMenuListsTheNotificationsWhoseSwitchTurnsThemOnAndOff() throws Exception {
        // The finally block stops the services even when an assertion fails, so the next test does
        // not inherit a running session.
        try {
            openFromTheMenu(R.id.overflow_menu_notifications);
            NotificationFragment list = (NotificationFragment) FragmentStateManager.getInstance().getCurrentFragment();
            // The fragment has no view until it is created, so the wait covers both the view and
            // at least one adapter item, for up to 20 seconds.
            assertTrue(Host.runUntil(() -> list.getView() != null && ((RecyclerView) list.getView()
                    .findViewById(R.id.paginate_recycler_view)).getAdapter().getItemCount() > 0, 20000));

            RecyclerView rows = list.getView().findViewById(R.id.paginate_recycler_view);
            // Idling the main looper lets the RecyclerView lay out its rows, so
            // findViewHolderForAdapterPosition(0) finds a holder instead of returning null.
            ShadowLooper.idleMainLooper();
            Switch first = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fragment_notification_item_switch);
            // The jid comes from the first entry of the manager's data set, which the test treats
            // as the item at adapter position 0.
            String jid = NotificationInstanceManager.getInstance().getNotificationDataSet().iterator().next().getJid();
            // The row shows the state that its virtual device has.
            assertTrue(Host.runUntil(() -> first.isChecked() == (state(jid) == InstanceIQ.State.ACTIVE), 20000));
            // performClick on a Switch flips its checked state before listeners run, so the wanted
            // state is read after the click: checked means ACTIVE, unchecked means INACTIVE.
            first.performClick();
            InstanceIQ.State wanted = first.isChecked() ? InstanceIQ.State.ACTIVE : InstanceIQ.State.INACTIVE;
            // state(jid) makes a fresh request to the device's service on every poll, so this
            // waits until the server reports the new state.
            assertTrue(Host.runUntil(() -> wanted == state(jid), 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aNotificationAddedSinceTheLastVisitIsListedAndRemovedFromItsRowAndTheServer() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_notifications);
            // Waiting for a row with the text "Gate opened" shows that the list has loaded from
            // the server; leaving with back lets the second menu click open the list again after
            // the two new notifications exist.
            assertTrue(Host.runUntil(() -> FragmentStateManager.getInstance().getCurrentFragment().getView() != null
                    && DeviceCardsTest.shownWithText(FragmentStateManager.getInstance().getCurrentFragment().getView(),
                    "Gate opened") != null, 20000));
            home.onBackPressed();
            ShadowLooper.idleMainLooper();

            // A notification of this run's own, as the app asks the server for one, is listed on the next visit.
            String name = "Gate left open " + System.nanoTime() % 100000;
            // and one that another phone removes from the server meanwhile
            String gone = name + " twice";
            // One-slot queue that carries the callback's answer back to this thread: the new id on
            // success, or the negated error code, so any failure shows as a value not above zero.
            // A timeout makes poll return null, and unboxing that null into an int throws a
            // NullPointerException.
            BlockingQueue<Integer> added = new ArrayBlockingQueue<>(1);
            // After the loop this holds the id of the second notification, the "twice" one, which
            // is later deleted on the server behind the app's back.
            int goneId = 0;
            // The queue is empty at the start of each pass, because the poll takes the one value
            // the previous callback offered.
            for (String made : new String[] {name, gone}) {
                RESTClient.getInstance().createDeviceNotificationInstance("anna@home.test", made,
                        Collections.singleton(NotificationData.NotificationChannel.EMAIL), 4, "open-close",
                        new RESTClient.DeviceNotificationReceiver() {
                            @Override
                            public void onDeviceNotificationAdded(String token, int id) {
                                added.offer(id);
                            }

                            @Override
                            public void onError(int code, String message) {
                                added.offer(-code);
                            }
                        });
                goneId = added.poll(10, TimeUnit.SECONDS);
                assertTrue(goneId > 0);
            }
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_notifications);
            NotificationFragment list = (NotificationFragment) FragmentStateManager.getInstance().getCurrentFragment();
            // Both names must appear in the manager's data set before the removal starts.
            assertTrue(Host.runUntil(() -> list.getView() != null && position(name) >= 0 && position(gone) >= 0, 20000));
            remove(list, name);
            // The non-empty check matters because serverNotifications returns an empty list on an
            // error reply, and noneMatch would pass on an empty list.
            assertTrue(Host.runUntil(() -> {
                List<NotificationData> listed = serverNotifications();
                return !listed.isEmpty() && listed.stream().noneMatch(made -> name.equals(made.getNotificationName()));
            }, 20000));
            // and it leaves the list
            assertTrue(Host.runUntil(() -> position(name) < 0
                    && DeviceCardsTest.shownWithText(list.getView(), name) == null, 20000));

            // A removal that the server refuses, as the notification is gone there, keeps its row and its data.
            BlockingQueue<Boolean> deleted = new ArrayBlockingQueue<>(1);
            // Deleting through REST directly removes the notification on the server while the
            // app's list still holds it.
            RESTClient.getInstance().deleteDeviceNotificationInstance(goneId, new RESTClient.DeviceNotificationDeleteReceiver() {
                @Override
                public void onSuccess() {
                    deleted.offer(true);
                }

                @Override
                public void onError(int code, String message) {
                    deleted.offer(false);
                }
            });
            // A timeout leaves poll returning null, which fails on unboxing; false means the
            // server refused the delete.
            assertTrue(deleted.poll(10, TimeUnit.SECONDS));
            // The manager's count is taken before the refused removal, so it can be compared
            // afterwards.
            int kept = NotificationInstanceManager.getInstance().size();
            remove(list, gone);
            // The condition must never become true during the 3 seconds, so runUntil returning
            // false shows that the refused removal left the manager's count unchanged.
            assertFalse(Host.runUntil(() -> NotificationInstanceManager.getInstance().size() != kept, 3000));
            assertTrue(position(gone) >= 0);
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void theNotifyButtonOfTheSelectionMakesANotificationWhoseVirtualDeviceCallsTheServerWithItsToken()
            throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // The account is expected to show exactly eight device cards, and the count of cards
            // is part of what the test waits for.
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED
                    && home.adapterCard.getBundles().size() == 8, 20000));
            // The server's count before the tap; the new notification must raise it by exactly
            // one.
            int before = serverNotifications().size();
            DeviceCardsTest.select(home, "gate@hermess.home.test", R.id.card_item_button_button);
            // The button is hidden in this build, as the notifications menu is (BuildConfig.NOTIFICATION_SUPPORT).
            home.findViewById(R.id.home_fragment_selected_feature_notification).performClick();
            // The toast's first text must start with the label_notification_for string, which
            // signals that the notification was made.
            assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null && HomeStart.texts(ShadowToast
                    .getLatestToast().getView()).get(0).startsWith(home.getString(R.string.label_notification_for)), 20000));
            List<NotificationData> listed = serverNotifications();
            assertEquals(before + 1, listed.size());
            // The new notification is taken from index before, so the server must list it after
            // the existing ones.
            NotificationData made = listed.get(before);
            // The virtual device made for it watches the gate and sends the notification's token along.
            assertEquals("gate@hermess.home.test", arguments(made.getJid()).get("device_jid"));
            // The headers argument is polled instead of read once, until it contains the
            // notification's token.
            assertTrue(Host.runUntil(() -> String.valueOf(arguments(made.getJid()).get("http_headers"))
                    .contains(made.getToken()), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Taps the remove button of the notification's row and confirms.
     */
    private static void remove(NotificationFragment list, String name) {
        ((RecyclerView) list.getView().findViewById(R.id.paginate_recycler_view)).scrollToPosition(position(name));
        // Idling lets the scroll and row binding finish, so the row's text can be found among the
        // shown views.
        ShadowLooper.idleMainLooper();
        View row = DeviceCardsTest.shownWithText(list.getView(), name);
        // The text view found by name sits inside the row, so this climbs through its parents
        // until it reaches a view that holds the remove button.
        while (row.findViewById(R.id.fragment_notification_item_button_remove) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.fragment_notification_item_button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the handling queued by the positive button of the confirm dialog.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The place of the named notification in the app's list, -1 when it is not there.
     */
    private static int position(String name) {
        // Positions count in the iteration order of the manager's data set; with duplicate names
        // the first match wins.
        int position = 0;
        for (NotificationData listed : NotificationInstanceManager.getInstance().getNotificationDataSet()) {
            if (name.equals(listed.getNotificationName())) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * The user's notifications that the server lists, in its order.
     */
    private static List<NotificationData> serverNotifications() {
        // One-slot queue for the answer. An error reply gives an empty list, an interrupt gives an
        // empty list, and a 10-second timeout gives null.
        BlockingQueue<List<NotificationData>> listed = new ArrayBlockingQueue<>(1);
        RESTClient.getInstance().getDeviceNotificationInstance(new RESTClient.DeviceNotificationInstancesReceiver() {
            @Override
            public void onReceived(Collection<NotificationData> notifications) {
                // The collection is copied into an ArrayList so callers can read it by index in
                // the server's order.
                listed.offer(new ArrayList<>(notifications));
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onError(int code, String message) {
                listed.offer(Collections.emptyList());
            }
        });
        try {
            return listed.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return Collections.emptyList();
        }
    }

    @Test
    public void theMenuListsTheVirtualDevicesWhoseSwitchTurnsThemOnAndOff() throws Exception {
        try {
            openFromTheMenu(R.id.overflow_menu_virtual_devices);
            VirtualDeviceFragment screen = (VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment();
            assertTrue(Host.runUntil(() -> screen.getView() != null && ((ListView) screen.getView()
                    .findViewById(R.id.virtual_devices_list_view)).getAdapter().getCount() > 0, 20000));

            ListView list = screen.getView().findViewById(R.id.virtual_devices_list_view);
            String jid = ((VirtualDeviceInstanceData) list.getAdapter().getItem(0)).getJid();
            // The adapter is asked for a new row view for position 0, instead of using one laid
            // out by the ListView.
            View row = list.getAdapter().getView(0, null, list);
            Switch state = row.findViewById(R.id.fragment_virtual_device_list_state);
            assertTrue(Host.runUntil(() -> state.isChecked() == (state(jid) == InstanceIQ.State.ACTIVE), 20000));
            // The wanted state is the opposite of the shown one, taken before the touch changes
            // the switch.
            InstanceIQ.State wanted = state.isChecked() ? InstanceIQ.State.INACTIVE : InstanceIQ.State.ACTIVE;
            long now = SystemClock.uptimeMillis();
            // A single ACTION_UP event at point (1,1), with no ACTION_DOWN before it, is sent to
            // the switch; the device's server-side state must then flip to the wanted one.
            state.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(Host.runUntil(() -> wanted == state(jid), 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void newVirtualDevicesAreMadeFromADefinitionWithTheirParametersEditedAndRemoved() throws Exception {
        try {
            openFromTheMenu(R.id.overflow_menu_virtual_devices);
            // The form is built again for the second one. The names are this run's own.
            String porchLight = "Porch light " + System.nanoTime() % 100000;
            String gardenLight = "Garden light " + System.nanoTime() % 100000;
            // Each pass makes one Timer device. The current fragment is read again on each pass,
            // because saving the form puts a VirtualDeviceFragment back as the current one.
            for (String name : new String[]{porchLight, gardenLight}) {
                VirtualDeviceFragment screen = (VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment();
                assertTrue(Host.runUntil(() -> screen.getView() != null && ((ListView) screen.getView()
                        .findViewById(R.id.virtual_devices_list_view)).getAdapter().getCount() > 0, 20000));
                Spinner domains = screen.getView().findViewById(R.id.virtual_devices_list_domains);
                // Selects the entry whose text is hermess.home.test; if the text appears more than
                // once, the last match stays selected.
                for (int i = 0; i < domains.getCount(); i++) {
                    if ("hermess.home.test".equals(domains.getItemAtPosition(i).toString())) {
                        domains.setSelection(i);
                    }
                }
                // Idling lets the spinner's selection take effect before the add button is tapped.
                ShadowLooper.idleMainLooper();
                screen.getView().findViewById(R.id.virtual_device_add_instance).performClick();
                AlertDialog definitions = (AlertDialog) ShadowDialog.getLatestDialog();
                // Clicks the "Timer" item of the definitions dialog; the form for that definition
                // then becomes the current fragment.
                for (int i = 0; i < definitions.getListView().getAdapter().getCount(); i++) {
                    if ("Timer".equals(definitions.getListView().getAdapter().getItem(i))) {
                        definitions.getListView().performItemClick(null, i, i);
                    }
                }
                assertTrue(Host.runUntil(() -> FragmentStateManager.getInstance().getCurrentFragment() instanceof VirtualDeviceParameterDialog
                        && FragmentStateManager.getInstance().getCurrentFragment().getView() != null, 20000));

                View form = FragmentStateManager.getInstance().getCurrentFragment().getView();
                // The first EditText in the form's view tree is taken as the name field.
                firstOf(form, EditText.class).setText(name);
                // Its device, from the selector of the server's devices
                form.findViewById(R.id.virtual_device_add_jid).performClick();
                // selector() looks the dialog up by tag on every call, because it does not exist
                // until the jid button has opened it.
                assertTrue(Host.runUntil(() -> selector() != null && selector().getView() != null
                        && HomeStart.texts(selector().getView()).contains("Living room lamp"), 20000));
                View lamp = DeviceCardsTest.shownWithText(selector().getView(), "Living room lamp");
                // Climbs from the "Living room lamp" text to the view that holds that row's
                // checkbox.
                while (lamp.findViewById(R.id.virt_device_selector_checkbox) == null) {
                    lamp = (View) lamp.getParent();
                }
                lamp.findViewById(R.id.virt_device_selector_checkbox).performClick();
                ((Toolbar) selector().getView().findViewById(R.id.virt_device_selector_toolbar)).getMenu()
                        .performIdentifierAction(R.id.virt_device_selector_save, 0);
                // Idling lets the selector's save hand the chosen device back to the form before
                // the period is set.
                ShadowLooper.idleMainLooper();
                // and its period, an hour from the duration picker that the timer icon opens
                EditText period = withHint(form, "period");
                // An ACTION_UP at x 100000 lands beyond the field's right end, where the timer
                // icon is; the touch opens the duration picker dialog.
                period.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000, 1, 0));
                AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
                // The first NumberPicker in the picker dialog is set to 1, which the server later
                // holds as PT1H, the ISO 8601 duration of one hour.
                firstOf(picker.getWindow().getDecorView(), NumberPicker.class).setValue(1);
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();

                ((Toolbar) form.findViewById(R.id.virt_device_parameter_dialog_toolbar)).getMenu()
                        .performIdentifierAction(R.id.virt_device_selector_save, 0);
                // The name is the assertion message, so a failure shows which of the two devices
                // did not appear.
                assertTrue(name, Host.runUntil(() -> FragmentStateManager.getInstance().getCurrentFragment() instanceof VirtualDeviceFragment
                        && shows((VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment(), name), 20000));
                // Reads the new device's arguments from its service by the jid shown in the list;
                // the selected lamp and the hour must both be stored there.
                Map<String, String> made = arguments(jidOf((VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment(), name));
                assertEquals("lamp@hermess.home.test", made.get("device_jid"));
                assertEquals("PT1H", made.get("period"));
            }

            // One's arguments are edited from its row.
            VirtualDeviceFragment screen = (VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment();
            // The jid is read before editing, while this screen is current, so the server can be
            // checked after the form has taken its place.
            String porch = jidOf(screen, porchLight);
            rowOf(screen, porchLight).findViewById(R.id.fragment_virtual_device_list_arguments).performClick();
            assertTrue(Host.runUntil(() -> FragmentStateManager.getInstance().getCurrentFragment() instanceof VirtualDeviceParameterDialog
                    && FragmentStateManager.getInstance().getCurrentFragment().getView() != null
                    && withHint(FragmentStateManager.getInstance().getCurrentFragment().getView(), "period") != null, 20000));
            View form = FragmentStateManager.getInstance().getCurrentFragment().getView();
            EditText period = withHint(form, "period");
            // The edit form opens with the saved value, PT1H.
            assertEquals("PT1H", period.getText().toString());
            period.setText("PT2H");
            ((Toolbar) form.findViewById(R.id.virt_device_parameter_dialog_toolbar)).getMenu()
                    .performIdentifierAction(R.id.virt_device_selector_save, 0);
            // The edited period must reach the server, so its arguments are polled until period
            // reads PT2H.
            assertTrue(Host.runUntil(() -> "PT2H".equals(arguments(porch).get("period")), 20000));

            // and both are removed from their rows, on the list shown again
            assertTrue(Host.runUntil(() -> FragmentStateManager.getInstance().getCurrentFragment() instanceof VirtualDeviceFragment
                    && shows((VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment(), porchLight), 20000));
            // The list shown again is captured once; shows() reads its adapter on each poll while
            // rows are removed.
            VirtualDeviceFragment shown = (VirtualDeviceFragment) FragmentStateManager.getInstance().getCurrentFragment();
            for (String name : new String[]{porchLight, gardenLight}) {
                // Each removal is confirmed with the dialog's positive button, and the row must
                // leave the adapter before the next one is removed.
                rowOf(shown, name).findViewById(R.id.fragment_virtual_device_list_icon_remove).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                assertTrue(name, Host.runUntil(() -> !shows(shown, name), 20000));
            }
        } finally {
            Host.stopServices();
        }
    }

    /**
     * Signs in, and once the session is up, opens a screen from Home's menu.
     */
    private static void openFromTheMenu(int item) throws Exception {
        Home home = HomeStart.signIn("anna@home.test", "anna-pass");
        assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
        // The menu click comes only after the session is CONNECTED, so the opened screen can load
        // from the server.
        Shadows.shadowOf(home).clickMenuItem(item);
    }

    /**
     * The position of the named virtual device in the screen's list, or -1.
     */
    private static int positionOf(VirtualDeviceFragment screen, String name) {
        // A fragment without a view gives -1, so shows() can be polled before the screen exists.
        if (screen.getView() == null) {
            return -1;
        }
        ListView list = screen.getView().findViewById(R.id.virtual_devices_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((VirtualDeviceInstanceData) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean shows(VirtualDeviceFragment screen, String name) {
        return positionOf(screen, name) >= 0;
    }

    /**
     * Builds a new row view for the named device from the adapter, not one of the ListView's
     * laid-out children.
     */
    private static View rowOf(VirtualDeviceFragment screen, String name) {
        ListView list = screen.getView().findViewById(R.id.virtual_devices_list_view);
        return list.getAdapter().getView(positionOf(screen, name), null, list);
    }

    /**
     * The selector dialog is found by its tag in the activity's FragmentManager, and is null until
     * it is shown.
     */
    private static VirtualDeviceSelectorDialog selector() {
        return (VirtualDeviceSelectorDialog) FragmentStateManager.getInstance().getCurrentFragment().getActivity()
                .getFragmentManager().findFragmentByTag("virt_dialog_selector");
    }

    /**
     * The jid of the named device, read from the adapter item at its position.
     */
    private static String jidOf(VirtualDeviceFragment screen, String name) {
        ListView list = screen.getView().findViewById(R.id.virtual_devices_list_view);
        return ((VirtualDeviceInstanceData) list.getAdapter().getItem(positionOf(screen, name))).getJid();
    }

    /**
     * Depth-first search in child order for the first EditText with this hint; String.valueOf
     * turns a missing hint into "null" before comparing, so no NullPointerException occurs.
     */
    private static EditText withHint(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order, the given view included, for the first view of the type;
     * null when none is found.
     */
    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /**
     * The state of a virtual device, as its service tells it.
     */
    private static InstanceIQ.State state(String jid) {
        // Null when the service gave no answer within 5 seconds; otherwise the first slot of the
        // answer holds the state.
        Object[] found = instance(jid);
        return found == null ? null : (InstanceIQ.State) found[0];
    }

    /**
     * The arguments of a virtual device, as its service tells them.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> arguments(String jid) {
        // A name repeated among the arguments keeps its last value.
        Map<String, String> values = new HashMap<>();
        for (Argument argument : (List<Argument>) instance(jid)[1]) {
            values.put(argument.getName(), argument.getValue());
        }
        return values;
    }

    private static Object[] instance(String jid) {
        // One-slot queue for the answer: slot 0 holds the state and slot 1 the argument list.
        // onError offers nothing, so an error ends in a 5-second timeout and null.
        BlockingQueue<Object[]> states = new ArrayBlockingQueue<>(1);
        new VirtualNodeManager().retrieveInstance(jid, new VirtualNodeManager.InstanceListener() {
            @Override
            public void onInstance(InstanceIQ.State state, String definitionId, List<Argument> arguments, String purpose) {
                states.add(new Object[]{state, arguments});
            }

            @Override
            public void onError(List<Error> errors) {
            }
        });
        try {
            return states.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
