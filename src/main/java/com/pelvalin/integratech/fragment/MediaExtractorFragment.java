/*
 * Lists media extractor tasks one page at a time, with all network work passed to a
 * MediaExtractorListener that the owner must set before any request. Choosing a page size posts
 * getFullList, which drops every task poller and asks for the first page with this fragment as
 * receiver. Each result refills the adapter and starts one poller per task; a poller asks again
 * every two seconds while its task is RUNNING. It also schedules a full reload in two minutes, as
 * does an error. All timers run on one shared handler; onDestroy nulls it, and the async callbacks
 * check for null and stop.
 */
package com.pelvalin.integratech.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.MediaExtractorAdapter;
import com.pelvalin.integratech.rest.ExtractorTask;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.utility.paginate.PaginateView;
import com.pelvalin.logger.Log;
import com.pelvalin.resources.Toast;

import java.util.ArrayList;
import java.util.List;

public class MediaExtractorFragment extends Fragment implements
        MediaExtractorAdapter.RemoveListener,
        RESTClient.MediaExtractorListResultReceiver {

    private static final String TAG = MediaExtractorFragment.class.getName();
    /**
     * Two minutes in milliseconds, the interval between full list reloads.
     */
    private static final long DELAY_GET_FULL_LIST = 120000;
    /**
     * Two seconds in milliseconds, the interval between polls of one running task.
     */
    private static final long DELAY_GET_TASK = 2000;

    /**
     * Static and recomputed in every onCreateView; only used to pick the overflow menu.
     */
    private static boolean isTablet;

    ProgressBar progressBar;
    PaginateView paginationView;
    SwipeRefreshLayout swipeRefreshLayout;
    MediaExtractorAdapter adapter;
    MediaExtractorListener extractorListener;
    /**
     * Always 0, so every list request asks for the first page.
     */
    private final int currentPage = 0;
    /**
     * Set from the page-size selector; stays 0 until a selection arrives.
     */
    int itemsOnPage;
    /**
     * Set to null in onDestroy, so most later uses check it first.
     */
    @Nullable
    Handler handler = new Handler();
    /**
     * Pollers that may still reschedule themselves; membership decides whether a poller posts
     * again. Guarded by its own lock.
     */
    final List<Runnable> runnables = new ArrayList<>();
    Runnable getFullList = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "[getFullList - run]");
            // Old pollers are stopped before a reload so tasks from the previous page are no
            // longer polled.
            clearRunnables();

            if ( handler == null ) {
                return;
            }

            // Drops any other pending run, such as the two-minute reload, so only one reload is
            // queued after this request.
            handler.removeCallbacks(this);
            extractorListener.onGetTasks(itemsOnPage, currentPage, MediaExtractorFragment.this);
            progressBar.setVisibility(View.VISIBLE);

        }
    };

    private AdapterView.OnItemSelectedListener eventCountListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The selected item's text must be a whole number; other text makes Integer.valueOf
            // throw NumberFormatException.
            itemsOnPage = Integer.valueOf(parent.getSelectedItem().toString());
            handler.post(getFullList);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    public MediaExtractorFragment() {}

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.MEDIA_EXTRACTOR)) {
            menu.clear();

            if ( getActivity() == null ) {
                return;
            }

            // Large and extra-large screens get the tablet variant of the search menu.
            getActivity().getMenuInflater().inflate(isTablet ? R.menu.overflow_menu_fragment_tablet_search : R.menu.overflow_menu_fragment_search, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Masks the screen size bits of the configuration; LARGE or bigger counts as a tablet.
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Inflate this fragment's layout
        final ConstraintLayout mediaExtractorLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_media_extractor, container, false);
        final Toolbar toolbar = mediaExtractorLayout.findViewById(R.id.activity_home_toolbar);
        progressBar = mediaExtractorLayout.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        final AppCompatActivity activity = ((AppCompatActivity) getActivity());

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }

        toolbar.setTitle(R.string.title_fragment_media_extractor);
        setHasOptionsMenu(true);

        final MediaExtractorFragment self = this;
        swipeRefreshLayout = mediaExtractorLayout.findViewById(R.id.media_extractor_swipe_refresh);
        // Re-asks for the same page; the layout starts with pull-to-refresh disabled, so this
        // fires only once something enables it.
        swipeRefreshLayout.setOnRefreshListener(
                () -> self.extractorListener.onGetTasks(self.itemsOnPage, currentPage, self)
        );
        swipeRefreshLayout.setEnabled(false);

        paginationView = mediaExtractorLayout.findViewById(R.id.pagination_layout);
        RecyclerView recyclerView = paginationView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // Starts empty and reports row removals back to onRemove.
        adapter = new MediaExtractorAdapter(getContext(), new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        paginationView.setEventCountSelectListener(eventCountListener);

        return mediaExtractorLayout;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before handler is nulled, because clearRunnables uses it to cancel each poller.
        clearRunnables();

        // Handler cleanup
        if ( handler != null ) {
            handler.removeCallbacks(getFullList);
            // A null token removes every pending callback and message, including any remaining
            // pollers.
            handler.removeCallbacksAndMessages(null);
        }

        // Pending REST callbacks see a null handler and stop rescheduling.
        handler = null;
        getFullList = null;
        eventCountListener = null;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

        Log.e(TAG, "onError: " + errorMessage);

        if (getActivity() == null) {
            return;
        }

        final MediaExtractorFragment self = this;

        // Posted to the UI thread because the error may arrive on a worker thread.
        getActivity().runOnUiThread(() -> {

            self.progressBar.setVisibility(View.GONE);
            if ( self.handler != null ) {
                // A failed fetch is retried after two minutes.
                self.handler.postDelayed(self.getFullList, DELAY_GET_FULL_LIST);
            }
            String message = errorMessage;

            // Only an empty server message is replaced: 401 gives the unauthorized text, -100 the
            // JSON error text, and any other code the unknown error text.
            if ( TextUtils.isEmpty(message) ) {
                switch (errorCode) {
                    case 401:
                        message = self.getString(R.string.error_http_unauthorized);
                        break;
                    case -100:
                        message = self.getString(R.string.error_json);
                        break;
                    default:
                        message = self.getString(R.string.unknown_error);
                }
            }
            Toast.makeText(self.getContext(), message, Toast.LENGTH_LONG).show();

        });

    }

    @Override
    public void onMediaExtractorResult(int totalRecords, ArrayList<ExtractorTask> currentPageRecords) {

        if (getActivity() == null) {
            return;
        }

        // The result may arrive off the UI thread
        final MediaExtractorFragment self = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);

                if (currentPageRecords.size() > 0) {

                    adapter.setExtractorTasks(currentPageRecords);
                    // The page count is the ceiling of records over page size: 45 records at 10
                    // per page gives 4 + 1 = 5 pages, and 40 gives 4. With a page size of 0 the
                    // record count is used.
                    paginationView.setEnd(self.itemsOnPage != 0 ? totalRecords / self.itemsOnPage + (totalRecords % self.itemsOnPage == 0 ? 0 : 1) : totalRecords);
                    paginationView.setCurrentLocation(1);

                    for (final ExtractorTask task : currentPageRecords) {

                        // One poller per task on the page.
                        final Runnable runTask = new Runnable() {

                            // Keeps a handle on the poller itself, since inside the receiver below
                            // this refers to the receiver.
                            final Runnable self = this;

                            @Override
                            public void run() {

                                extractorListener.onGetTask(task.getId(), new RESTClient.MediaExtractorResultReceiver() {
                                    @Override
                                    public void onMediaExtractorResult(ExtractorTask extractorTask) {

                                        // The fragment has been destroyed, so the result is
                                        // dropped.
                                        if ( handler == null ) {
                                            return;
                                        }

                                        // The fresh state is copied. A RUNNING task polls again
                                        // in 2 s. Any other status ends polling and removes the
                                        // poller from runnables.
                                        task.copy(extractorTask);
                                        synchronized ( runnables ) {

                                            // A poller dropped by clearRunnables does not post itself again.
                                            if ( !runnables.contains(self) ) {
                                                return;
                                            }

                                            if (extractorTask.getStatus() == ExtractorTask.Status.RUNNING) {

                                                handler.postDelayed(self, DELAY_GET_TASK);

                                            } else {

                                                handler.removeCallbacks(self);
                                                runnables.remove(self);

                                            }

                                        }

                                        // The row is refreshed on the handler after its state has
                                        // been updated.
                                        handler.post(() -> adapter.notifyItemChanged(task.getAdapterPosition()));

                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {

                                        // A 404 means the task no longer exists, so its row is
                                        // removed; any other error marks it FAILED. In both cases
                                        // the poller is not posted again.
                                        if ( errorCode != 404 ) {

                                            task.setStatus(ExtractorTask.Status.FAILED);

                                            if ( handler != null ) {

                                                handler.post(() -> adapter.notifyItemChanged(task.getAdapterPosition()));

                                            }

                                            return;

                                        }

                                        if ( handler != null ) {

                                            handler.post(() -> adapter.removeTaskById(task.getId()));

                                        }

                                    }

                                });

                            }

                        };

                        // Added before posting, so the membership check passes when the poller
                        // first runs.
                        synchronized ( runnables ) {
                            runnables.add(runTask);
                        }

                        if ( handler != null ) {

                            handler.postDelayed(runTask, DELAY_GET_TASK);

                        }

                    }

                } else {

                    // An empty page still replaces the adapter contents so old rows disappear.
                    adapter.setExtractorTasks(currentPageRecords);
                    showEmptyView();

                }

                if ( handler != null ) {

                    // Re-get list after 2 minutes
                    handler.postDelayed(getFullList, DELAY_GET_FULL_LIST);

                }

                // Stops the refresh spinner whether or not the page had records.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();

            }

        });

    }

    @Override
    public void onRemove(ExtractorTask task,  final int position, final MediaExtractorAdapter.TaskRemovedListener listener) {

        // With no listener set, the removal request is dropped and no callback happens.
        if ( extractorListener != null ) {

            extractorListener.onDeleteTask(task.getId(), new RESTClient.MediaExtractorDeleteResultReceiver() {
                @Override
                public void onResult(int resultCode, String message) {

                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(() -> {

                        // 204 means deleted: the row is removed and the empty view is shown once
                        // none remain. 404 shows a not-found message, and any other code a generic
                        // warning.
                        switch ( resultCode ) {

                            case 404:
                                Toast.makeText(getContext(), getString(R.string.error_not_found_resource), Toast.LENGTH_LONG).show();
                                break;
                            case 204:
                                listener.onRemoved();

                                if (adapter.getCount() == 0) {

                                   showEmptyView();

                                }

                                break;
                            default:
                                Toast.makeText(getContext(), getString(R.string.warning_unsuccessful_operation), Toast.LENGTH_LONG).show();
                        }

                    });

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    if (getActivity() == null) {
                        return;
                    }

                    // Any transport error shows the same generic warning as an unexpected result
                    // code.
                    getActivity().runOnUiThread(() -> Toast.makeText(getContext(), getString(R.string.warning_unsuccessful_operation), Toast.LENGTH_LONG).show());

                }
            });

        }

    }

    public void setExtractorListener(MediaExtractorListener extractorListener) {
        this.extractorListener = extractorListener;
    }

    /**
     * The method locks the fragment and the block locks the list. Returning early when empty skips
     * any use of handler.
     */
    private synchronized void clearRunnables() {

        if ( runnables.isEmpty() ) {
            return;
        }

        synchronized ( runnables ) {

            for ( Runnable runnable : runnables ) {

                handler.removeCallbacks(runnable);

            }

            runnables.clear();

        }

    }

    final void showEmptyView() {
    }

    /**
     * Implemented by the owner to run the list, single-task and delete requests, passing each
     * result back through the given receiver.
     */
    public interface MediaExtractorListener {

        void onGetTasks(int limit, int offset, RESTClient.MediaExtractorListResultReceiver receiver);
        void onGetTask(int taskId, RESTClient.MediaExtractorResultReceiver taskReceiver);
        void onDeleteTask(int taskId, RESTClient.MediaExtractorDeleteResultReceiver taskDeleteReceiver);

    }
}
