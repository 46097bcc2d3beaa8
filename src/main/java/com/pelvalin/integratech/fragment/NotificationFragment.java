/*
 * Shows device notifications in a paged list. Data arrives through instanceReceiver, which the
 * owner gets from getInstanceReceiver and hands to RESTClient; pull-to-refresh sends the same
 * receiver to RESTClient. onStarted shows the progress bar, onReceived hides it and passes the
 * data to the adapter, and onError only hides the progress indicators. The arrow listeners move
 * offset by one page, keeping it at zero or above and below total.
 */
package com.pelvalin.integratech.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.NotificationAdapter;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.utility.paginate.PaginateView;

import java.util.Collection;

public class NotificationFragment extends Fragment {

    private static final String TAG = NotificationFragment.class.getName();

    NotificationAdapter adapter;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    private int itemsOnPage;
    /**
     * Index of the first item of the current page, changed only by the arrow listeners.
     */
    private int offset;
    private int total;
    private PaginateView paginationView;

    /**
     * Callbacks may arrive off the UI thread, so progress bar and list changes are posted through
     * runOnUiThread.
     */
    private RESTClient.DeviceNotificationInstancesReceiver instanceReceiver =
            new RESTClient.DeviceNotificationInstancesReceiver() {
        @Override
        public void onError(int errorCode, @Nullable String message) {

            FragmentActivity activity = getActivity();

            if ( activity != null ) {

                // On error the progress bar and the refresh spinner are both stopped, and the list
                // is left as it was.
                activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                activity.runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));

            }

        }

        @Override
        public void onReceived(Collection<NotificationData> notificationDataList) {

            FragmentActivity activity = getActivity();

            if ( activity != null ) {

                activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                activity.runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                // The received collection goes to the adapter on the UI thread, after the spinners
                // are stopped.
                activity.runOnUiThread(() -> adapter.addToNotificationDataList(notificationDataList));

            }

        }

        @Override
        public void onStarted() {

            FragmentActivity activity = getActivity();

            if ( activity != null ) {

                activity.runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

            }

        }

    };

    private AdapterView.OnItemSelectedListener eventCountListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

    };

    private View.OnClickListener leftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Going back past the start clamps to zero: offset 5 with 10 per page becomes 0.
            if (offset - itemsOnPage < 0) {
                offset = 0;
                return;
            }

            offset -= itemsOnPage;

        }
    };
    private View.OnClickListener rightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stays on the last page: offset 20 with 10 per page and total 30 would reach 30,
            // which is not below total, so offset stays 20.
            if (offset + itemsOnPage >= total) {
                return;
            }

            offset += itemsOnPage;

        }
    };

    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Returns null once onDestroy has run.
     */
    public RESTClient.DeviceNotificationInstancesReceiver getInstanceReceiver() {
        return instanceReceiver;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {

        super.onCreate(savedInstanceState);
        // Inflate the layout for this fragment
        final ConstraintLayout notificationFrameLayout =
                (ConstraintLayout) inflater.inflate(R.layout.fragment_notification, container, false);
        final Toolbar toolbar = notificationFrameLayout.findViewById(R.id.activity_home_toolbar);
        progressBar = notificationFrameLayout.findViewById(R.id.progressBar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }

        toolbar.setTitle(R.string.title_notification);
        setHasOptionsMenu(true);
        swipeRefreshLayout = notificationFrameLayout
                .findViewById(R.id.fragment_notification_swipe_refresh);
        // Uses the value of the field at the moment of each refresh.
        swipeRefreshLayout.setOnRefreshListener(
                () -> RESTClient.getInstance().getDeviceNotificationInstance(instanceReceiver)
        );
        swipeRefreshLayout.setEnabled(true);
        paginationView = notificationFrameLayout.findViewById(R.id.pagination_layout);
        RecyclerView recyclerView = paginationView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new NotificationAdapter(inflater.getContext());
        recyclerView.setAdapter(adapter);
        paginationView.setEventCountSelectListener(eventCountListener);
        paginationView.setRightArrowClickListener(rightArrowClickListener);
        paginationView.setLeftArrowClickListener(leftArrowClickListener);
        return notificationFrameLayout;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        eventCountListener = null;
        // Cleared so a later getInstanceReceiver call returns null.
        instanceReceiver = null;

    }

}
