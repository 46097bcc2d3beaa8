/*
 * Looks up the Home activity's views by resource id and stores them in its fields. It also wires
 * the status icon and the status text so that a click on either calls onStatusClick through a
 * debouncing listener. The one-argument constructor binds against the window's decor view. unbind
 * reverses everything once: it nulls the same thirteen fields and detaches both listeners, so the
 * binding no longer holds the activity's views. Each required lookup fails if its id is absent
 * from the layout, while the map view is optional and may stay null.
 */
package com.pelvalin.integratech;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvalin.integratech.view.MapView;

public class Home_ViewBinding implements Unbinder {
  /**
   * Held until unbind. A null value afterwards marks the binding as already cleared.
   */
  private Home target;

  /**
   * Kept only so unbind can later remove the click listener set on this view.
   */
  private View statusIconClickView;

  private View statusTextClickView;

  @UiThread
  public Home_ViewBinding(Home target) {
    // The decor view is the search root, so the activity's content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Home_ViewBinding(final Home target, View source) {
    this.target = target;

    View view;
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.container_fragment, "field 'fragmentContainer'", FrameLayout.class);
    target.homeBaseContainer = Utils.findRequiredViewAsType(source, R.id.home_base_container, "field 'homeBaseContainer'", LinearLayout.class);
    target.homeFragmentMain = Utils.findRequiredViewAsType(source, R.id.home_fragment_main, "field 'homeFragmentMain'", SwipeRefreshLayout.class);
    target.deviceView = Utils.findRequiredViewAsType(source, R.id.device_view, "field 'deviceView'", RecyclerView.class);
    target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.time_synchronization, "field 'floatingActionButton'", FloatingActionButton.class);
    // Optional lookup: if the layout has no zoom_map_view, mapView is left null instead of
    // failing.
    target.mapView = Utils.findOptionalViewAsType(source, R.id.zoom_map_view, "field 'mapView'", MapView.class);
    target.navigationLayout = Utils.findRequiredViewAsType(source, R.id.activity_home_navigation_tree, "field 'navigationLayout'", LinearLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.activity_home_navigation, "field 'navigationView'", NavigationView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ContentLoadingProgressBar.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.activity_home_drawer, "field 'rootLayout'", DrawerLayout.class);
    // This view both fills a field and gets a click listener, so it is found once as a plain View
    // and then cast separately for the field.
    view = Utils.findRequiredView(source, R.id.activity_home_status_icon, "field 'statusIconView' and method 'onStatusClick'");
    target.statusIconView = Utils.castView(view, R.id.activity_home_status_icon, "field 'statusIconView'", ImageView.class);
    statusIconClickView = view;
    // The debouncing listener filters rapid repeat clicks before calling onStatusClick, and it
    // captures target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStatusClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_home_status_text, "field 'statusTextView' and method 'onStatusClick'");
    target.statusTextView = Utils.castView(view, R.id.activity_home_status_text, "field 'statusTextView'", TextView.class);
    statusTextClickView = view;
    // The status text shares onStatusClick with the icon, so a tap on either one reacts the same
    // way.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStatusClick();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_home_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Home target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the binding counts as unbound from this point on.
    this.target = null;

    target.fragmentContainer = null;
    target.homeBaseContainer = null;
    target.homeFragmentMain = null;
    target.deviceView = null;
    target.floatingActionButton = null;
    target.mapView = null;
    target.navigationLayout = null;
    target.navigationView = null;
    target.progressBar = null;
    target.rootLayout = null;
    target.statusIconView = null;
    target.statusTextView = null;
    target.toolbar = null;

    // Removing the listeners breaks the reference from these views back to the activity through
    // the captured target.
    statusIconClickView.setOnClickListener(null);
    statusIconClickView = null;
    statusTextClickView.setOnClickListener(null);
    statusTextClickView = null;
  }
}
