/*
 * Displays a paged, searchable history of events for the device features passed to setFeatures.
 * getHistoryEvents sends one history request per saved feature through DeviceManager and shows the
 * progress bar. Replies arrive over EventBus in onHistorySuccess, which converts each event to
 * HistoryData, caches it in historyMap and records the newest and oldest event per feature in
 * featureMap. About 300 ms later the shared UpdateGUI runnable copies the slice starting at offset
 * into the adapter. The arrow buttons move offset over the cache and request more events when the
 * cache runs out, while the date field, date picker and now button restart the list from a chosen
 * time.
 */
package com.pelvalin.integratech.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.FragmentStateManager.FragmentState;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.HistoryAdapter;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.HistoryData;
import com.pelvalin.integratech.device.SelectedFeatureAdapter.FeatureItem;
import com.pelvalin.integratech.utility.paginate.PaginateView;
import com.pelvalin.integratech.view.ClickableDrawableEditText;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.protocol.history.HistoryIQ.Order;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.xmppservice.DeviceManager;
import com.pelvalin.xmppservice.eventbus.state.History;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Paging state is kept in fields shared by the view listeners, the EventBus handlers and the
 * posted UpdateGUI. offset indexes historyMap and eventsNumber is the page size.
 */
@SuppressWarnings("FieldCanBeLocal")
public class HistoryFragment extends Fragment {

    private static final String TAG = HistoryFragment.class.getName();

    /**
     * Joins a device jid and a feature name into the keys used by featureMap, features and reply
     * lookup. savedFeatures keys join the two without it.
     */
    private static final String FEATURE_KEY_SEPARATOR = "_._";
    /**
     * Separates the bundle name from the feature label in the display names stored in features.
     */
    private static final String FEATURE_VALUE_SEPARATOR = " / ";

    /**
     * Milliseconds the handler waits after a successful reply before running UpdateGUI.
     */
    private static final short NOTIFY_DELAY = 300;
    private static final byte NO_PRE_CACHING = 0x00;
    private static final byte PRE_CACHING = 0x01;
    private static final byte CACHING_BEHAVIOUR = NO_PRE_CACHING;
    /**
     * One column, so the GridLayoutManager shows history rows as a plain vertical list.
     */
    private static final byte SPAN_COUNT = 1;


    /**
     * Parses the date field into a request date and formats event timestamps back into that field.
     * onCreateView makes it non-lenient and sets the default time zone.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final DeviceManager deviceManager = DeviceManager.getInstance();

    /**
     * Newest and oldest cached event per feature, keyed by jid, separator and feature name. These
     * events anchor the requests for newer or older pages.
     */
    private final TreeMap<String, FeatureData> featureMap = new TreeMap<>();
    /**
     * Bound to the main looper, so delayed page updates and the oldest-page display run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HistoryAdapter adapter;
    private ClickableDrawableEditText dateTime;
    private ConstraintLayout historyFragment;
    private DatePickerDialog datePickerDialog;
    private ProgressBar progressBar;
    private PaginateView paginateView;
    private UpdateGUI updateGUI;

    /**
     * Position in historyMap of the first event on the current page. The arrows move it by
     * eventsNumber.
     */
    private int offset;
    /**
     * Set when the user types or picks a date. fillAdapter uses it once to jump to
     * firstEventOnGUI, and onHistorySuccess uses it to show the no-events warning once.
     */
    private boolean dateSelected;
    private View.OnClickListener drawableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            datePickerDialog.show();
        }
    };

    /**
     * Page size. It is also passed as the maxPages argument of every history request.
     */
    private int eventsNumber = 10;
    /**
     * Number of UpdateGUI runs with events since the last getHistoryEvents call. fillAdapter
     * compares it with savedFeatures.size() to tell when every feature has replied.
     */
    private int eventsReceived = 0;
    /**
     * Marks a left-arrow step that onHistorySuccess takes back if the request for older events
     * comes back empty.
     */
    private boolean isLeftArrowPressed = false;
    /**
     * True from the start of a pre-caching request until that request's first full-page reply
     * clears the cache. Later replies of the same request are then merged.
     */
    private boolean clearCachePending;

    /**
     * First event on the current page. While a date is selected it is instead the first event of
     * the latest reply. It fills the date field and is where fillAdapter jumps.
     */
    @Nullable
    private HistoryData firstEventOnGUI;

    /**
     * Selected features keyed by jid plus feature name. getHistoryEvents sends at most one request
     * per entry, in key order.
     */
    private TreeMap<String, FeatureItem> savedFeatures = new TreeMap<>();
    private View.OnClickListener rightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back one page within the cache. For example, offset 5 with eventsNumber 10
            // gives -5, which is clamped to 0.
            if (offset > 0) {
                offset -= eventsNumber;
                if (offset < 0)
                    offset = 0;
                fillAdapter();
            } else {
                // At offset 0, asks each feature for events in ascending order, anchored on its
                // newest cached event. There is no pre-caching, so the replies merge into the
                // cache.
                getHistoryEvents(
                        false,
                        Order.ASCENDING,
                        false,
                        false,
                        1,
                        false,
                        false);
            }
        }
    };

    private View.OnClickListener leftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Not bounded here. When the cache ends before offset + eventsNumber, fillAdapter asks
            // for older events, and onHistorySuccess takes the step back if none arrive.
            offset += eventsNumber;
            isLeftArrowPressed = true;
            fillAdapter();
        }
    };

    private View.OnKeyListener dateTimeKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on key down, so one Enter press (a down and an up event) sends one
            // request.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            View view = activity.getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        }
                        dateSelected = true;
                        // Sends the typed date as the end date of an all-day descending request
                        // with pre-caching, so the first full-page reply replaces the cache.
                        getHistoryEvents(
                                true,
                                Order.DESCENDING,
                                false,
                                true,
                                0,
                                true,
                                true);
                        // Returning true consumes Enter so the field does not handle it as well.
                        // Every other key returns false and is handled normally.
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private View.OnClickListener dateNowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes the page size from the paginate view's count selector, converting it through
            // its string form.
            eventsNumber = Integer.parseInt(String.valueOf(paginateView.getEventCountNumber()));
            dateSelected = false;

            // A parseable date field is sent as the start date, because showEndDate is false. A
            // blank or invalid field fails to parse, so no date is sent.
            getHistoryEvents(
                    true,
                    Order.DESCENDING,
                    false,
                    true,
                    0,
                    false,
                    true);
            // This listener and onHistorySuccess both run on the main thread, so every reply to
            // the request above sees offset 0.
            offset = 0;
        }
    };

    private AdapterView.OnItemSelectedListener historyEventClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int newEventsNumber = Integer.valueOf(parent.getSelectedItem().toString());
            // Average number of cached events per handled reply. For example, 30 cached after 3
            // replies gives 10. It stays 0 while nothing is cached.
            int oldEventsNumber = 0;

            if (!historyMap.isEmpty() && eventsReceived != 0)
                oldEventsNumber = historyMap.size() / eventsReceived;

            // The new size is smaller than what was cached per reply, so the page shrinks and is
            // re-sliced from the cache without a request. For example, old 20 and new 10.
            if (oldEventsNumber > newEventsNumber) {
                eventsNumber = newEventsNumber;
                fillAdapter();
            } else if (oldEventsNumber < newEventsNumber) {
                // Trims the adapter to the new size without a request. For example, old 5,
                // eventsNumber 20 and new 10 keep the first 10 items.
                if (newEventsNumber < eventsNumber) {
                    adapter.removeUnusedItems(newEventsNumber);
                    eventsNumber = newEventsNumber;
                } else if (newEventsNumber > eventsNumber) {
                    eventsNumber = newEventsNumber;

                    getHistoryEvents(
                            true,
                            Order.DESCENDING,
                            false,
                            false,
                            0,
                            false,
                            true);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Every received event keyed by event id, iterated in reverse string order of the id. That
     * order defines the page positions used by offset, getItems and getPositionById.
     */
    private final TreeMap<String, HistoryData> historyMap = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    });
    /**
     * Display name, bundle name plus label, per jid-and-feature key. It is given to every
     * HistoryData built for that feature.
     */
    private final TreeMap<String, String> features = new TreeMap<>();

    /**
     * Returns without a request for a feature that is not gettable. An IllegalArgumentException
     * from getHistory is logged and not rethrown.
     */
    public void getDeviceFeatureHistory(
            @NonNull DeviceManager deviceManager,
            @Nullable String nodeId,
            @NonNull BundleData.DeviceData.FeatureData featureData,
            @Nullable Date startDate,
            int maxItems,
            int maxPages) {
        if (!featureData.isGettable()) {
            return;
        }
        try {
            deviceManager.getHistory(featureData.getDevice().getJid(),
                    nodeId, featureData.getName(), startDate, maxItems, maxPages);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "[getDeviceFeatureHistory] " + iae);
        }
    }

    /**
     * Applies the same gettable check, but unlike the other overload it lets exceptions from
     * getHistory reach the caller.
     */
    public void getDeviceFeatureHistory(
            @NonNull DeviceManager deviceManager,
            @Nullable String nodeId,
            @NonNull BundleData.DeviceData.FeatureData featureData,
            @NonNull Order order,
            @Nullable Date startDate,
            @Nullable Date endDate,
            int maxItems,
            int maxPages,
            boolean allDay) {
        if (!featureData.isGettable()) {
            return;
        }

        deviceManager.getHistory(
                featureData.getDevice().getJid(),
                nodeId,
                featureData.getName(),
                order,
                startDate,
                endDate,
                maxItems,
                maxPages,
                allDay);
    }

    /**
     * sortByDateTime takes the request date from the date field. allDay sends a date-bounded
     * request in which showEndDate decides whether that date is the end or the start, and offset
     * is passed as maxItems. Otherwise byLastEvent chooses between the oldest and newest cached
     * event of each feature as anchor. preCaching arms clearCachePending and fills the allDay slot
     * of getDeviceFeatureHistory.
     */
    public void getHistoryEvents(
            boolean sortByDateTime,
            Order order,
            boolean byLastEvent,
            boolean allDay,
            int offset,
            boolean showEndDate,
            boolean preCaching) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
        }

        Date startDate;
        // Resets the reply count, so the progress bar is hidden only after UpdateGUI has run once
        // per feature for this request.
        eventsReceived = 0;
        clearCachePending = preCaching;
        boolean requestSent = false;
        for (FeatureItem featureItem : savedFeatures.values()) {
            // Reset for each feature so a failed parse does not reuse an earlier date. Every
            // feature gets the date parsed from the same text.
            startDate = null;
            if (sortByDateTime) {
                try {
                    if (dateTime != null && dateTime.getText() != null) {
                        // Non-lenient parsing rejects text that does not match yyyy-MM-dd
                        // HH:mm:ss, which leaves startDate null.
                        startDate = new Date(dateFormatter.parse(dateTime.getText().toString()).getTime());
                    }
                } catch (ParseException pe) {
                    Log.w(TAG, "[getHistoryEvents] Cannot parse date time! " + pe);
                }
            }

            // Returning here stops requests for all remaining features. A feature with no
            // FeatureData yet is skipped below.
            if (getContext() == null || getContext().getApplicationContext() == null) {
                Log.w(TAG, "[getHistoryEvents] There is no valid context!");
                return;
            }

            if (allDay) {
                // Counted as sent before the call, whether or not the feature is gettable.
                requestSent = true;
                // The date field becomes the upper bound when showEndDate is set, and the lower
                // bound otherwise.
                if (showEndDate) {
                    getDeviceFeatureHistory(
                            deviceManager,
                            null,
                            featureItem.getFeatureData(),
                            order,
                            null,
                            startDate,
                            offset,
                            eventsNumber,
                            preCaching);
                } else {
                    getDeviceFeatureHistory(
                            deviceManager,
                            null,
                            featureItem.getFeatureData(),
                            order,
                            startDate,
                            null,
                            offset,
                            eventsNumber,
                            preCaching);
                }
            } else {
                // FeatureData.lastEvent holds the oldest cached event, so byLastEvent anchors on
                // it. getItems uses this path to fetch events older than the cache.
                if (byLastEvent) {
                    FeatureData bundleFeatureData = featureMap.get(
                            featureItem.getFeatureData().getDevice().getJid() +
                                    FEATURE_KEY_SEPARATOR +
                                    featureItem.getFeatureData().getName());
                    if (bundleFeatureData != null) {
                        HistoryData historyData = bundleFeatureData.getLastEvent();
                        if (historyData != null) {
                            // Passes the anchor event id as nodeId, 1 as maxItems and eventsNumber
                            // as maxPages.
                            getDeviceFeatureHistory(
                                    deviceManager,
                                    historyData.getId(),
                                    featureItem.getFeatureData(),
                                    order,
                                    null,
                                    null,
                                    1,
                                    eventsNumber,
                                    preCaching);
                            requestSent = true;
                        } else {
                            Log.w(TAG, "[getHistoryEvents] The last event for feature: " + featureItem.getFeatureData().getName() + ", is unknown!");
                        }
                    } else {
                        Log.w(TAG, "[getHistoryEvents] The last event for feature: " + featureItem.getFeatureData().getName() + ", is unknown!");
                        continue;
                    }
                } else {
                    FeatureData bundleFeatureData = featureMap.get(
                            featureItem.getFeatureData().getDevice().getJid() +
                                    FEATURE_KEY_SEPARATOR +
                                    featureItem.getFeatureData().getName());
                    if (bundleFeatureData != null) {
                        // FeatureData.firstEvent holds the newest cached event of the feature.
                        HistoryData historyData = bundleFeatureData.getFirstEvent();
                        if (historyData != null) {
                            getDeviceFeatureHistory(
                                    deviceManager,
                                    historyData.getId(),
                                    featureItem.getFeatureData(),
                                    order,
                                    null,
                                    null,
                                    1,
                                    eventsNumber,
                                    preCaching);
                            requestSent = true;
                        } else {
                            Log.w(TAG, "[getHistoryEvents] The first event for feature: " + featureItem.getFeatureData().getName() + ", is unknown!");
                        }
                    } else {
                        Log.w(TAG, "[getHistoryEvents] The first event for feature: " + featureItem.getFeatureData().getName() + ", is unknown!");
                        continue;
                    }
                }
            }
        }
        // No reply will arrive to hide the bar, for example when no features are saved or no
        // feature has a cached anchor.
        if (!requestSent) {
            hideProgressBar();
        }
    }

    /**
     * Registering here and unregistering in onDestroy keeps replies flowing while the view is
     * recreated. The single UpdateGUI created here is reused for every reply.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateGUI = new UpdateGUI();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu only while the state manager reports the history state.
        if (FragmentStateManager.getInstance().isState(FragmentState.HISTORY)) {
            menu.clear();
            if (getActivity() != null)
                getActivity().getMenuInflater().inflate(R.menu.overflow_menu_fragment_search, menu);
            MenuItem menuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) menuItem.getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The search text filters the adapter on submit and on every change, followed
                    // by a full redraw.
                    adapter.setSearchText(query);
                    adapter.notifyDataSetChanged();

                    // Returns true if the query has been handled by the listener, false to let the
                    // SearchView perform the default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    adapter.setSearchText(query);
                    adapter.notifyDataSetChanged();

                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        historyFragment = (ConstraintLayout) inflater.inflate(R.layout.fragment_history, container, false);
        paginateView = historyFragment.findViewById(R.id.fragment_history_paginate_view);
        dateTime = paginateView.getSearchLayoutDateSearchET();
        dateTime.setClickListenerForDrawable(drawableClickListener);
        dateTime.setOnKeyListener(dateTimeKeyListener);

        paginateView.setDateLayoutNowButtonClickListener(dateNowButtonListener);
        paginateView.setLeftArrowClickListener(leftArrowClickListener);
        paginateView.setRightArrowClickListener(rightArrowClickListener);
        paginateView.setEventCountSelectListener(historyEventClickListener);

        // Starts empty. Each page is swapped in through setHistoryDataList.
        adapter = new HistoryAdapter(inflater.getContext(), new ArrayList<>());

        RecyclerView recyclerView = paginateView.getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), SPAN_COUNT));
        recyclerView.setAdapter(adapter);

        // Read once, so both pickers open at the date and time when the view was created, not when
        // they are shown.
        final Calendar c = Calendar.getInstance();
        HistoryFragment fragment = this;
        // Choosing a date opens a 24-hour time picker. The combined local time is written to the
        // date field and requested as an end date, like the Enter key path.
        final DatePickerDialog.OnDateSetListener onDateSetListener = (view, y, month, d) -> {
            TimePickerDialog tpd = new TimePickerDialog(
                    HistoryFragment.this.getActivity(),
                    R.style.Theme_DateTimePicker,
                    (tpView, hourOfDay, minutes) -> {
                        // Month is zero-based, as the DatePicker delivers it, and the default time
                        // zone is used, matching dateFormatter.
                        final Calendar mc = new GregorianCalendar(y, month, d, hourOfDay, minutes);
                        Timestamp timestamp = new Timestamp(mc.getTimeInMillis());

                        if (fragment.getActivity() == null)
                            return;

                        fragment.getActivity().runOnUiThread(() -> {
                            try {
                                dateTime.setText(dateFormatter.format(timestamp.toTime()));
                                dateSelected = true;

                                getHistoryEvents(
                                        true,
                                        Order.DESCENDING,
                                        false,
                                        true,
                                        0,
                                        true,
                                        true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    },
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    true);
            tpd.show();
        };
        datePickerDialog = new DatePickerDialog(inflater.getContext(),
                R.style.Theme_DateTimePicker,
                onDateSetListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        Toolbar toolbar = historyFragment.findViewById(R.id.activity_home_toolbar);
        progressBar = historyFragment.findViewById(R.id.progressBar);
        // Stays visible until the replies to the first request are handled.
        progressBar.setVisibility(View.VISIBLE);

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        //noinspection ConstantConditions
        toolbar.setTitle(R.string.title_fragment_history);
        setHasOptionsMenu(true);

        // Date text parsed from here on must match the pattern exactly.
        dateFormatter.setTimeZone(TimeZone.getDefault());
        dateFormatter.setLenient(false);

        return historyFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops EventBus delivery to this fragment before its listener and view references are
        // cleared.
        EventBus.getDefault().unregister(this);
        drawableClickListener = null;
        dateTime = null;
        dateNowButtonListener = null;
        historyEventClickListener = null;
        leftArrowClickListener = null;
        rightArrowClickListener = null;
        updateGUI = null;
        datePickerDialog = null;
        dateTimeKeyListener = null;
    }

    /**
     * Runs on a background thread. hideProgressBar posts to the UI thread, and the snackbar text
     * comes from the error's string resource.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHistoryError(History.HistoryError event) {
        Log.e(TAG, "[onError] jid: " + event.getJid() + ", feature: " + event.getFeature() + ", error: " + event.getError().name());

        hideProgressBar();
        showSnackBar(event.getError().getStringId());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistorySuccess(History.HistorySuccess event) {
        List<HistoryIQ.Event> params = event.getEventList();
        boolean preCaching = event.isClearCache();
        String jid = event.getJid();
        String feature = event.getFeature();

        // An empty reply ends the request. A left-arrow step past the cached events is undone
        // because nothing older arrived, once for all the features' replies; a page that the
        // cached events do not fill is the oldest, shown as it is. The no-events warning appears
        // only once per date pick.
        if (params == null || params.isEmpty()) {
            synchronized (this) {
                // Example with eventsNumber 10 and 25 cached events: a left step to offset 30 is
                // taken back to 20. Offset 20 without a left step instead shows positions 20 to 24
                // as the oldest page.
                if (isLeftArrowPressed && offset >= historyMap.size()) {
                    offset -= eventsNumber;
                } else if (offset < historyMap.size() && historyMap.size() < offset + eventsNumber) {
                    List<HistoryData> oldest = new ArrayList<>(historyMap.values()).subList(offset, historyMap.size());
                    handler.post(() -> {
                        adapter.setHistoryDataList(oldest);
                        firstEventOnGUI = oldest.get(0);
                        fillDateTimeSelector();
                    });
                }
                isLeftArrowPressed = false;
            }
            hideProgressBar();

            if (dateSelected) {
                dateSelected = false;
                showSnackBar(getString(R.string.warning_fragment_history_no_events));
            }
            return;
        }

        // The first clear-cache reply of a request that brings a full page replaces the cache.
        // Other replies are merged into the existing entries.
        if (preCaching && clearCachePending && params.size() >= eventsNumber) {
            clearCachePending = false;
            historyMap.clear();
            clearFeatureMap();
        }

        // Events arrived, so a later empty reply must not undo the step.
        isLeftArrowPressed = false;
        HistoryData historyData;

        // Looks up the display name and the per-feature anchor record for every event in this
        // reply.
        String jidFeatureKey = jid + FEATURE_KEY_SEPARATOR + feature;
        boolean isFirst = true;
        for (HistoryIQ.Event e : params) {
            DeviceData data = e.getContent();
            switch (feature) {
                case "color":
                    float[] hsv = new float[3];
                    // Hue is multiplied by 360, so 0.5 becomes 180. Saturation and value are used
                    // unchanged.
                    hsv[0] = Float.parseFloat(data.getAttributes().get("hue")) * 360f;
                    hsv[1] = Float.parseFloat(data.getAttributes().get("saturation"));
                    hsv[2] = Float.parseFloat(data.getAttributes().get("value"));
                    historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), hsv);
                    break;
                default:
                    StringBuilder sb = new StringBuilder();
                    String val = data.getValue();
                    try {
                        if (TextUtils.isEmpty(val)) {
                            if (data.getAttributes() != null && !data.getAttributes().isEmpty()) {
                                // Attributes become text only for the battery feature. Other
                                // features with an empty value get an empty text.
                                switch (data.getFeature()) {
                                    case "battery":
                                        for (Map.Entry<String, String> map : data.getAttributes().entrySet()) {
                                            // A scaled value that is a whole number drops its
                                            // decimals: 75.0 is shown as 75, while 75.5 stays
                                            // 75.5. Each line ends with the feature suffix.
                                            if (map.getKey().equals("value") && BundleData.isNeedToScaling(feature)) {
                                                float scaledFloat = Float.parseFloat(BundleData.scaleValueUp(map.getValue()));
                                                int scaledInt = (int) scaledFloat;
                                                if (scaledFloat == scaledInt) {
                                                    sb.append(String.valueOf(scaledInt));
                                                } else {
                                                    sb.append(String.valueOf(scaledFloat));
                                                }

                                                sb.append(BundleData.getFeatureSuffix(feature));
                                                sb.append("\n");
                                            } else if (!TextUtils.isEmpty(map.getValue())) {
                                                sb.append(map.getValue()).append("\n");
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), sb);
                        } else {
                            // Values of features that need scaling are scaled up and stored as a
                            // float.
                            if (BundleData.isNeedToScaling(feature)) {
                                String scaledValue = BundleData.scaleValueUp(val);
                                historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), Float.parseFloat(scaledValue));
                            } else {
                                try {
                                    // Tries an int, then a float, then the raw text. For example,
                                    // "42" becomes an int, "4.2" a float and "on" text.
                                    historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), Integer.parseInt(val));
                                } catch (NumberFormatException nefi) {
                                    try {
                                        historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), Float.parseFloat(val));
                                    } catch (NumberFormatException nef) {
                                        historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), val);
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        // Reached when parsing a scaled value fails. It falls back to an int, then
                        // to the raw text.
                        try {
                            historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), Integer.parseInt(val));
                        } catch (NumberFormatException nefi) {
                            historyData = new HistoryData(e.getId(), features.get(jidFeatureKey), data.getTimestamp(), val);
                        }
                    }
            }
            historyData.setSuffix(BundleData.getFeatureSuffix(feature));
            // Creates the per-feature record on first use. setEvent then widens its newest and
            // oldest events.
            FeatureData bundleFeatureData = featureMap.get(jidFeatureKey);
            if (bundleFeatureData == null) {
                bundleFeatureData = new FeatureData();
                featureMap.put(jidFeatureKey, bundleFeatureData);
            }
            bundleFeatureData.setEvent(historyData);

            // Events already cached under the same id are ignored.
            addItemToCache(historyData.getId(), historyData);

            // Only the first event of a reply is taken. A later reply while a date is selected
            // overwrites it.
            if (dateSelected && isFirst) {
                firstEventOnGUI = historyData;
            }

            isFirst = false;
        }

        int eventListSize = params.size();
        // Every reply shares one runnable, so its size is overwritten by the latest reply. Each
        // post still runs separately and counts one reply.
        updateGUI.setEventListSize(eventListSize);
        handler.postDelayed(updateGUI, NOTIFY_DELAY);
    }

    /**
     * Adds to, and never clears, the saved features and display names. A repeated jid and feature
     * pair replaces the earlier entry.
     */
    public void setFeatures(@Nullable List<FeatureItem> selectedFeatureItems) {
        if (selectedFeatureItems == null) {
            Log.w(TAG, "[setFeatures] The feature list is null!");
            return;
        }

        BundleData.DeviceData.FeatureData data;
        for (FeatureItem item : selectedFeatureItems) {
            data = item.getFeatureData();
            String key = data.getDevice().getJid();
            String featureName = data.getName();
            savedFeatures.put(key + featureName, item);
            features.put(key + FEATURE_KEY_SEPARATOR + featureName, data.getDevice().getBundle().getName() + FEATURE_VALUE_SEPARATOR + data.getLabel());
        }
    }

    /**
     * Keeps the first event stored under an id and only logs the later ones.
     */
    private void addItemToCache(String featureEventId, HistoryData historyData) {
        if (historyMap.containsKey(featureEventId)) {
            Log.i(TAG, "[onSuccess] The map is already contains this jidFeatureKey. Key = " + featureEventId);
        } else {
            historyMap.put(featureEventId, historyData);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void showSnackBar(@NonNull String message) {
        // Shows nothing for an empty message.
        if (!TextUtils.isEmpty(message)) {
            Snackbar.make(historyFragment, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showSnackBar(@StringRes int messageId) {
        Snackbar.make(historyFragment, messageId, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Forgets the anchors but keeps the records, so setEvent starts afresh for each feature.
     */
    private void clearFeatureMap() {
        for (FeatureData bundleFeatureData : featureMap.values()) {
            bundleFeatureData.clearData();
        }
    }

    private void fillAdapter() {
        // Shows a whole page, or all cached events when fewer are cached.
        int count = Math.min(historyMap.size(), eventsNumber);
        if (dateSelected) {
            if (firstEventOnGUI != null) {
                // Jumps to the cache position of the date's first event. This is done once per
                // date selection.
                offset = getPositionById(firstEventOnGUI.getId());
            }
            dateSelected = false;
        }

        List<HistoryData> arrayList = getItems(offset, count);

        // The cache does not reach offset + count. getItems may already have requested older
        // events, and the current page is left as it is.
        if (arrayList.isEmpty())
            return;

        adapter.setHistoryDataList(arrayList);
        firstEventOnGUI = arrayList.get(0);

        // When we receive events from all selected features of the selected devices we set
        // progress bar invisibility
        if (savedFeatures != null && eventsReceived == savedFeatures.size()) {
            hideProgressBar();
        }
    }

    private void fillDateTimeSelector() {
        // Puts the timestamp of the first shown event into the date field, so the field follows
        // the top of the page.
        if (firstEventOnGUI != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> dateTime.setText(dateFormatter.format(firstEventOnGUI.getTimestamp())));
        }
    }

    /**
     * Posted after each successful reply. It counts the reply, refreshes the page, hides the
     * progress bar and updates the date field.
     */
    private class UpdateGUI implements Runnable {

        private int eventListSize;

        @Override
        public void run() {
            if (eventListSize > 0) {
                eventsReceived++;
                fillAdapter();
            } else {
                adapter.notifyDataSetChanged();
            }

            hideProgressBar();
            fillDateTimeSelector();
        }

        void setEventListSize(int eventListSize) {
            this.eventListSize = eventListSize;
        }
    }

    /**
     * Tracks the newest and oldest events seen for one feature since the last cache clear.
     */
    private class FeatureData {
        @Nullable
        private HistoryData firstEvent;
        @Nullable
        private HistoryData lastEvent;

        void clearData() {
            lastEvent = null;
            firstEvent = null;
        }

        @Nullable
        HistoryData getFirstEvent() {
            return firstEvent;
        }

        @Nullable
        HistoryData getLastEvent() {
            return lastEvent;
        }

        /**
         * firstEvent keeps the latest timestamp and lastEvent the earliest. On an equal timestamp
         * the stored event is kept.
         */
        void setEvent(HistoryData historyData) {
            if (firstEvent == null) {
                firstEvent = historyData;
            } else if (historyData.getTimestamp().after(firstEvent.getTimestamp())) {
                firstEvent = historyData;
            }

            if (lastEvent == null) {
                lastEvent = historyData;
            } else if (historyData.getTimestamp().before(lastEvent.getTimestamp())) {
                lastEvent = historyData;
            }
        }
    }

    /**
     * Returns a copy of positions from to from + count. For example, 25 cached with from 10 and
     * count 10 gives positions 10 to 19. If the cache ends before from + count, it requests older
     * events and returns an empty list.
     */
    @NonNull
    private List<HistoryData> getItems(int from, int count) {
        Log.d(TAG, "[getItems] fromIndex: " + from + ", count: " + count);

        int size = historyMap.size();
        if (size == 0) {
            return new ArrayList<>();
        }

        int to = from + count;
        if (size >= to) {
            return new ArrayList<>(historyMap.values()).subList(from, to);
        } else {
            getHistoryEvents(
                    false,
                    Order.DESCENDING,
                    true,
                    false,
                    0,
                    false,
                    false);
        }

        return new ArrayList<>();
    }

    /**
     * Walks historyMap in its own order, so the index matches getItems positions. It returns -1
     * for an unknown id.
     */
    private int getPositionById(String id) {
        if (!historyMap.containsKey(id))
            return -1;

        int i = 0;
        for (Map.Entry<String, HistoryData> item : historyMap.entrySet()) {
            if (item.getKey().equals(id))
                return i;
            i++;
        }

        return -1;
    }

    /**
     * Does nothing while the fragment is detached from an activity. Otherwise it posts the change
     * to the UI thread.
     */
    private void hideProgressBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.INVISIBLE));
        }
    }
}
