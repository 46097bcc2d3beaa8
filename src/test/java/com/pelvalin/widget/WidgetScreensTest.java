/*
 * Drives the widget manager activity and the home-screen card on one stored description with two
 * features, a switch and a temperature. storeDescription runs before each test: it creates the
 * XMPP service, adds an account for the user marked as logged in, builds the description's view
 * ids and saves it. managerCards opens a fresh manager activity on each call, so a second call
 * shows what was saved. The editing test goes through rename, drag, removal, save and deletion,
 * checking the store and the placed card. The last test renders the card through BuildManager and
 * checks the view the widget manager holds.
 */
package com.pelvalin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.integratech.R;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.widget.activity.WidgetManagerActivity;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;
import com.pelvalin.xmppservice.XMPPService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The widget's screens and its card, on a description stored for the signed-in user.
 */
public class WidgetScreensTest extends AppTest {

    private static final String USER = "anna@example.org";
    private WidgetDescription description;

    @Before
    public void storeDescription() {
        // The XMPP session opens the widget store as it starts.
        Robolectric.buildService(XMPPService.class).create();
        // An account for the user whose user data is set to the logged-in value; the manager's
        // intent names the same account.
        Account account = new Account(USER, "com.pelvalin.integratech");
        AccountManager accounts = AccountManager.get(application());
        accounts.addAccountExplicitly(account, "secret", null);
        accounts.setUserData(account, "account_logged_state", "account_logged_in");

        description = new WidgetDescription(1, USER, "Living room", null);
        WidgetPersistency.attach(description);
        description.addFeatures(Arrays.asList(
                new WidgetFeature(0, "Lamp", "switch", DeviceData.NAMESPACE_DEVICE, "Living room"),
                new WidgetFeature(1, "Temperature", "temperature", DeviceData.NAMESPACE_DEVICE, "Living room")));
        // Run before the save, so the stored description includes what it builds for the two
        // features.
        BuildManager.getInstance().buildWidgetViewIds(description);
        WidgetPersistency.saveWidgetDescription(description);
    }

    @Test
    public void managerShowsTheStoredCardWithItsFeatures() {
        RecyclerView cards = managerCards();
        assertEquals(1, cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);
        assertEquals("Living room", ((TextView) card.findViewById(R.id.widget_manager_bundle_layout_label_title)).getText().toString());
        // Two feature rows, one for each WidgetFeature added in storeDescription.
        assertEquals(2, ((LinearLayout) card.findViewById(R.id.widget_manager_bundle_layout_features)).getChildCount());
    }

    @Test
    public void managerRenamesACardReordersAndRemovesItsFeaturesAndDeletesTheCard() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(application());
        int widgetId = shadowOf(widgets).createWidget(CardWidgetProvider.class, R.layout.card_layout);
        // Linking the placed widget's id to the description is what lets the save below reach that
        // home-screen card, as the title check after the save shows.
        description.getWidgetIds().add(new WidgetID(widgetId));
        WidgetPersistency.saveWidgetDescription(description);
        View card = managerCards().getChildAt(0);

        // The edit click comes before the title text is changed, and the change reaches the store
        // through the save click below.
        card.findViewById(R.id.widget_manager_bundle_layout_icon_edit).performClick();
        ((TextView) card.findViewById(R.id.widget_manager_bundle_layout_label_title)).setText("Lounge");
        LinearLayout rows = card.findViewById(R.id.widget_manager_bundle_layout_features);
        // The second row dragged above the first keeps its place when the manager is opened again.
        View second = rows.getChildAt(1);
        // The drag starts at the row's vertical middle and moves up one row height, so it ends
        // over the middle of the first row.
        float y = second.getHeight() / 2f;
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        second.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y - second.getHeight(), 0));
        second.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y - second.getHeight(), 0));
        // A fresh activity reads the store before the save click, so seeing temperature first
        // there shows the new order was stored when the row was dropped.
        LinearLayout reopened = managerCards().getChildAt(0).findViewById(R.id.widget_manager_bundle_layout_features);
        assertEquals("temperature", ((TextView) reopened.getChildAt(0)
                .findViewById(R.id.widget_manager_bundle_row_text_view_feature)).getText().toString());
        // The remove click only asks; the positive button of the latest dialog confirms it.
        rows.getChildAt(1).findViewById(R.id.widget_manager_bundle_row_button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted to the main looper before the remaining row is edited.
        ShadowLooper.idleMainLooper();
        ((TextView) rows.getChildAt(0).findViewById(R.id.widget_manager_bundle_row_edit_text)).setText("Heating");
        card.findViewById(R.id.widget_manager_bundle_layout_controls_save).performClick();
        WidgetDescription saved = WidgetPersistency.loadWidgetDescriptions(USER).get(0);
        assertEquals("Lounge", saved.getTitle());
        assertEquals(1, saved.getFeatures().size());
        assertEquals("Heating", saved.getFeatures().get(0).getLabel());
        // and the card placed on the home screen shows the new title
        assertEquals("Lounge", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.card_layout_label))
                .getText().toString());

        // Deleting the card also needs a confirmed dialog; after idling, the user has no stored
        // description left.
        card.findViewById(R.id.widget_manager_bundle_layout_controls_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(WidgetPersistency.loadWidgetDescriptions(USER).isEmpty());
    }

    /**
     * The widget manager of the user, its list of cards laid out.
     */
    private static RecyclerView managerCards() {
        // authAccount is the key AccountManager uses for an account name; it gives the activity
        // the user whose cards it lists.
        Intent intent = new Intent().putExtra("authAccount", USER);
        WidgetManagerActivity manager = Robolectric.buildActivity(WidgetManagerActivity.class, intent).setup().get();
        RecyclerView cards = manager.findViewById(R.id.widget_manager_bundle_view);
        // A RecyclerView creates its child views only when it is laid out, so without measure and
        // layout getChildAt(0) would return null; 480 by 800 leaves room for the single card.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        return cards;
    }

    @Test
    public void cardOnTheHomeScreenHasARowPerFeature() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(application());
        int widgetId = shadowOf(widgets).createWidget(CardWidgetProvider.class, R.layout.card_layout);
        description.getWidgetIds().add(new WidgetID(widgetId));
        WidgetPersistency.saveWidgetDescription(description);

        // Renders the card for the widget id with the title and user, then the shadow inflates the
        // remote views it received so they can be inspected.
        BuildManager.getInstance().updateAppWidget(application(), widgetId, "Living room", null, USER);

        View card = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Living room", ((TextView) card.findViewById(R.id.card_layout_label)).getText().toString());
        LinearLayout rows = card.findViewById(R.id.card_layout_features);
        assertEquals(2, rows.getChildCount());
        // The switch row uses the bistable item layout and the temperature row the simple one;
        // both label ids end in 0, since each row is the first of its kind.
        assertEquals("Lamp", ((TextView) rows.findViewById(R.id.card_item_bistable_label_0)).getText().toString());
        assertEquals("Temperature", ((TextView) rows.findViewById(R.id.card_item_simple_label_0)).getText().toString());
    }
}
