/*
 * Hosts a staggered grid of the widget descriptions stored for the account named by the
 * authAccount extra, with a status text shown in place of the grid when there is nothing to list.
 * onCreate builds the grid once, and onResume reloads the descriptions and refreshes the adapter,
 * building the grid if onCreate did not. onStop clears the editable flag on every stored
 * description and saves them. The column count follows the screen width and is recomputed on
 * configuration changes.
 */
package com.pelvalin.widget.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.R;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.controller.WidgetBundleAdaptor;
import com.pelvalin.widget.storage.WidgetDescription;

import java.util.List;

public class WidgetManagerActivity extends AppCompatActivity {

    /**
     * Intent extra holding the list position of the description to open in editable mode; -1 or no
     * extra leaves all descriptions unchanged.
     */
    public static final String KEY_EDITABLE_POSITION = "key-editable";

    private static final String TAG = WidgetManagerActivity.class.getCanonicalName();
    /**
     * Records whether the grid (ACTIVE) or the empty text (EMPTY) is showing, so each switch runs
     * only once; INIT until the first switch.
     */
    private enum SelfState {INIT, EMPTY, ACTIVE}
    private SelfState selfState = SelfState.INIT;

    private RecyclerView widgetManagerRecyclerView = null;
    private TextView statusTextView = null;
    private WidgetBundleAdaptor recyclerViewAdapter = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onDestroy clears the view, and onCreate may not have built it, so there is nothing to
        // resize then.
        if (widgetManagerRecyclerView == null) {
            return;
        }
        final StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager)widgetManagerRecyclerView.getLayoutManager());
        final int columns = this.getColumns(R.dimen.widget_bundle_width);
        if (layoutManager.getSpanCount() != columns) {
            layoutManager.setSpanCount(columns);
            layoutManager.requestLayout();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        this.finish();
        this.supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selfState = SelfState.INIT;
        this.setContentView(R.layout.widget_manager_layout);
        this.statusTextView = this.findViewById(R.id.widget_manager_status_text);
        final Toolbar toolbar = this.findViewById(R.id.widget_manager_toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On null the grid is not built here, and onResume builds it.
        final List<WidgetDescription> widgetDescriptions = WidgetPersistency.loadWidgetDescriptions(this.getIntent().getStringExtra("authAccount"));
        if (widgetDescriptions == null) {
            return;
        }
        if (this.getIntent().hasExtra(KEY_EDITABLE_POSITION)) {
            final int position = this.getIntent().getIntExtra(KEY_EDITABLE_POSITION, -1);
            if (position != -1) {
                // The position indexes the freshly loaded list, so it must be within that list's
                // size.
                widgetDescriptions.get(position).setEditable();
            }
        }
        this.initRecyclerView(widgetDescriptions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes onConfigurationChanged return early from here on.
        this.widgetManagerRecyclerView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.reinitRecyclerView(WidgetPersistency.loadWidgetDescriptions(this.getIntent().getStringExtra("authAccount")));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Descriptions are reloaded from storage rather than taken from the adapter, and all of
        // them leave editable mode before being saved.
        final List<WidgetDescription> widgetDescriptions = WidgetPersistency.loadWidgetDescriptions(this.getIntent().getStringExtra("authAccount"));
        if (widgetDescriptions == null) {
            return;
        }
        for (final WidgetDescription description : widgetDescriptions) {
            description.setEditable(false);
        }
        WidgetPersistency.saveWidgetDescriptions(widgetDescriptions);
    }

    private int getColumns(final int resId) {
        // Each column is taken as twice the given dimension; with a 1080 pixel screen and a 270
        // pixel dimension, the column width is 540 and round(1080 / 540) gives 2 columns.
        final float defaultWidth = this.getResources().getDimension(resId) * 2;
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(metrics.widthPixels / defaultWidth);
    }

    private void hideStatusText() {
        // Skips the UI work when the grid is already showing; the state changes only once the
        // posted block runs on the UI thread.
        if (selfState == SelfState.ACTIVE) {
            return;
        }
        final WidgetManagerActivity selfRef = this;
        this.runOnUiThread(() -> {
            selfRef.selfState = SelfState.ACTIVE;
            selfRef.statusTextView.setVisibility(View.GONE);
            selfRef.widgetManagerRecyclerView.setVisibility(View.VISIBLE);
        });
    }

    private void initRecyclerView(final List<WidgetDescription> widgets) {
        // A grid built once is kept, so later calls return at once and reinitRecyclerView
        // refreshes data through the adapter instead.
        if (this.widgetManagerRecyclerView != null) {
            return;
        }
        this.widgetManagerRecyclerView = this.findViewById(R.id.widget_manager_bundle_view);
        if (this.widgetManagerRecyclerView == null) {
            return;
        }
        this.widgetManagerRecyclerView.setHasFixedSize(false);
        // Rows are kept in no offscreen cache and no drawing cache is used, so each row is rebound
        // when it comes back into view.
        this.widgetManagerRecyclerView.setItemViewCacheSize(0);
        this.widgetManagerRecyclerView.setDrawingCacheEnabled(false);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(this.getColumns(R.dimen.widget_bundle_width), StaggeredGridLayoutManager.VERTICAL);

        this.widgetManagerRecyclerView.setLayoutManager(layoutManager);
        this.recyclerViewAdapter = new WidgetBundleAdaptor();
        final WidgetManagerActivity selfRef = this;
        // Called by the adapter with the layout position of a removed widget; when that leaves no
        // items, the empty text replaces the grid, and any failure while notifying is only logged.
        this.recyclerViewAdapter.setWidgetListener(layoutPosition -> {
            try {
                selfRef.recyclerViewAdapter.notifyItemRemoved(layoutPosition);
                if (selfRef.recyclerViewAdapter.getItemCount() == 0) {
                    selfRef.showEmptyText();
                }
            } catch (Exception e) {
                Log.e(TAG, "onRemove: " + e);
            }
        });

        this.widgetManagerRecyclerView.setAdapter(this.recyclerViewAdapter);

        // The adapter is attached before this check, so an empty or null list still leaves a built
        // grid that a later reinit can fill.
        if (widgets == null || widgets.isEmpty()) {
            this.showEmptyText();
            return;
        }
        this.recyclerViewAdapter.setWidgets(widgets);
        this.runOnUiThread(() -> {
            selfRef.recyclerViewAdapter.notifyDataSetChanged();
            selfRef.hideStatusText();
        });
    }

    private void reinitRecyclerView(@Nullable final List<WidgetDescription> widgets) {
        // Builds the grid through initRecyclerView when no adapter exists yet.
        if (this.recyclerViewAdapter == null) {
            this.initRecyclerView(widgets);
            return;
        }
        // An empty reload keeps the old data in the adapter and only hides the grid behind the
        // empty text.
        if (widgets == null || widgets.isEmpty()) {
            this.showEmptyText();
            return;
        }
        this.recyclerViewAdapter.setWidgets(widgets);
        final WidgetManagerActivity selfRef = this;
        this.runOnUiThread(() -> {
            selfRef.recyclerViewAdapter.notifyDataSetChanged();
            selfRef.hideStatusText();
        });
    }

    private void showEmptyText() {
        if (selfState == SelfState.EMPTY) {
            return;
        }
        Log.d(TAG, "[showEmptyText]");
        final WidgetManagerActivity selfRef = this;
        this.runOnUiThread(() -> {
            selfRef.selfState = SelfState.EMPTY;
            selfRef.statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_content_copy_gray, 0, 0);
            selfRef.statusTextView.setVisibility(View.VISIBLE);
            selfRef.statusTextView.setTextColor(ContextCompat.getColor(selfRef, android.R.color.black));
            selfRef.statusTextView.setText(R.string.label_no_exported_widget_data);
            selfRef.widgetManagerRecyclerView.setVisibility(View.GONE);
        });
    }
}
