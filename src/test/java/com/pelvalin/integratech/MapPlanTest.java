package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import com.pelvalin.device.Device;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterIcon;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.integratech.view.MapView;
import com.pelvalin.network.xmpp.ClientConnection;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The views against the stand-ins of this machine (stubs/start.sh): a search of them, pulling the cards down, the
 * icon list, and the plan with its downloaded map, its placed icons, its zoom and pan, and a tap on one of them.
 */
public class MapPlanTest extends AppTest {

    @Test
    public void aSearchListsTheFoundViewsWhoseCardsOpenFromTheDrawer() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> home.adapterCard != null && home.adapterCard.getBundles().size() == 8, 20000));
            home.searchItem.expandActionView();
            SearchView search = (SearchView) home.searchItem.getActionView();
            search.setQuery("secur", true);
            View drawer = home.findViewById(R.id.activity_home_navigation_tree);
            assertTrue(Host.runUntil(() -> Arrays.asList("Security").equals(HomeStart.texts(drawer)), 20000));

            View row = DeviceCardsTest.shownWithText(drawer, "Security");
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            assertTrue(Host.runUntil(() -> home.adapterCard != null && home.adapterCard.getBundles().size() == 5, 20000));

            // The box closed as the found view loaded; the user opens it again and ends the search with the back key.
            home.searchItem.expandActionView();
            home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(Host.runUntil(() -> HomeStart.texts(drawer).size() == 3, 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void pullingTheCardsDownLoadsTheViewAgain() throws Exception {
        // The spinner's animation runs in the frames that the screen draws, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> home.progressBar.getVisibility() == View.GONE, 20000));
            // Each load of the view starts its resubscription timer anew.
            Object loaded = home.scheduledThreadExecutor;
            View cards = home.homeFragmentMain;
            float x = cards.getWidth() / 2f;
            long now = SystemClock.uptimeMillis();
            cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 20; y <= 1000; y += 20) {
                cards.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
            assertTrue(home.homeFragmentMain.isRefreshing());
            Object attachInfo = ReflectionHelpers.getField(cards, "mAttachInfo");
            Bitmap screen = Bitmap.createBitmap(cards.getWidth(), cards.getHeight(), Bitmap.Config.ARGB_8888);
            for (int frame = 0; frame < 60 && home.homeFragmentMain.isRefreshing(); frame++) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                cards.draw(new Canvas(screen));
            }
            assertFalse(home.homeFragmentMain.isRefreshing());
            assertTrue(Host.runUntil(() -> home.scheduledThreadExecutor != loaded, 20000));

            // A view's details that come once Home is destroyed start its resubscription no more.
            destroy(home);
            Object stopped = home.scheduledThreadExecutor;
            new Home$25(home, home.selectedViewId, true).onViewDetails(
                    (com.pelvalin.integratech.rest.View) home.treeBuilder.getViewMap().get(home.selectedViewId));
            ShadowLooper.idleMainLooper();
            assertSame(stopped, home.scheduledThreadExecutor);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            Host.stopServices();
        }
    }

    @Test
    public void aTapOnAnIconOfThePlanZoomedInByALongPressAndPannedOpensItsDevices() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            MapView plan = openPlan(home);
            assertTrue(Host.runUntil(() -> placedIcon(plan, "fan") != null, 20000));
            drawFrames(plan);
            ImageView icon = placedIcon(plan, "fan");
            // A long press beside the icon zooms the plan in four times about that point, so the icon then stands
            // four times as far from the middle of the plan, where a tap finds it.
            float pressed = icon.getX() + icon.getWidth() * 1.25f;
            float y = icon.getY() + icon.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pressed, y, 0));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, pressed, y, 0));
            drawFrames(plan);
            // A drag then pans the zoomed plan with the finger.
            now = SystemClock.uptimeMillis();
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 300, 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 185, 300, 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 230, 300, 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_MOVE, 270, 300, 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 270, 300, 0));
            drawFrames(plan);
            tapOpensDialog(home, plan, plan.getWidth() / 2f + (icon.getX() + icon.getWidth() / 2f - pressed) * 4 + 120,
                    plan.getHeight() / 2f);
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void aTapOnAnIconOfThePlanOpensItsDevices() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            MapView plan = openPlan(home);
            assertTrue(Host.runUntil(() -> placedIcon(plan, "fan") != null, 20000));
            drawFrames(plan);
            ImageView icon = placedIcon(plan, "fan");
            tapOpensDialog(home, plan, icon.getX() + icon.getWidth() / 2f, icon.getY() + icon.getHeight() / 2f);
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void theThermostatsIconOnThePlanFollowsItsValue() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            MapView plan = openPlan(home);
            // The seed's thermostat names its icon by its temperature, 21.5: that picture is placed.
            assertTrue(Host.runUntil(() -> placedIcon(plan, "thermostat_21.5.png") != null && String.valueOf(
                    placedIcon(plan, "thermostat").getTag(R.string.key_tap_map_bundle_icon)).endsWith("thermostat_21.5.png"),
                    20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void theViewTypesMenuSwitchesTheCardsToIcons() throws Exception {
        ClientConnection bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
        Device thermostat = new Device(bob, "thermostat@hermess.home.test");
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> home.adapterCard.getBundles().size() == 8, 20000));
            SubMenu types = home.toolbar.getMenu().findItem(R.id.action_view_types).getSubMenu();
            MenuItem icons = null;
            for (int i = 0; i < types.size(); i++) {
                if ("Icons".equals(String.valueOf(types.getItem(i).getTitle()))) {
                    icons = types.getItem(i);
                }
            }
            home.onOptionsItemSelected(icons);
            ShadowLooper.idleMainLooper();

            RecyclerView list = home.findViewById(R.id.device_view);
            assertTrue(list.getAdapter() instanceof AdapterIcon);
            // The seed gives five of its eight bundles an icon.
            assertEquals(5, list.getAdapter().getItemCount());

            // The thermostat's dialog opened and closed, its icon still follows the temperature, which names it.
            bob.connect();
            bob.login("test");
            ShadowLooper.idleMainLooper();
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertTrue(Host.runUntil(() -> home.getFragmentManager().findFragmentByTag("dialog") != null, 5000));
            ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).dismiss();
            HomeSignInTest.setTemperature(thermostat, "19.5");
            // (Glide tags the picture's view with its request, which holds the path.)
            assertTrue(Host.runUntil(() -> String.valueOf(ReflectionHelpers.<Object>getField(list
                    .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon_view_image_view).getTag(), "model"))
                    .endsWith("thermostat_19.5.png"), 20000));
        } finally {
            HomeSignInTest.leave(bob, thermostat);
            Host.stopServices();
        }
    }

    /**
     * The screen shows its frames: the plan settles its zoom and pan as it draws.
     */
    private static void drawFrames(MapView plan) {
        Bitmap screen = Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60; frame++) {
            plan.draw(new Canvas(screen));
        }
    }

    /**
     * A tap at the point of the plan opens the dialog of the icon there.
     */
    private static void tapOpensDialog(Home home, MapView plan, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(Host.runUntil(() -> home.getFragmentManager().findFragmentByTag("dialog") != null, 5000));
    }

    /**
     * The plan of the Ground floor, opened from the drawer.
     */
    private static MapView openPlan(Home home) {
        openView(home, "Ground floor");
        return home.findViewById(R.id.zoom_map_view);
    }

    /**
     * A tap on the view's row in the drawer.
     */
    static void openView(Home home, String name) {
        ((DrawerLayout) home.findViewById(R.id.activity_home_drawer)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        View row = DeviceCardsTest.shownWithText(home.findViewById(R.id.activity_home_navigation_tree), name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * The icon placed from a picture whose path holds the text. The tests use the fan's: it stands inside the plan,
     * away from the edges where a zoomed plan stops moving (the icons are placed in the order their downloads end, so
     * the first one placed is not always the same).
     */
    private static ImageView placedIcon(MapView plan, String path) {
        for (BundleData bundle : plan.getCurrentBundles()) {
            ImageView icon = bundle.getMapIconImageView();
            if (icon != null && icon.getParent() != null && icon.getVisibility() == View.VISIBLE && icon.getWidth() > 0
                    && bundle.getIconViewIconPath().contains(path)) {
                return icon;
            }
        }
        return null;
    }
}
