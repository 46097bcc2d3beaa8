/*
 * Displays extraction tasks in a RecyclerView, one row per task, with the task's name, its begin
 * and end times, and a status area. The status area shows a progress bar, a red failure message or
 * a download link, depending on the task's status. The adapter keeps its own copy-on-write list,
 * filled by the constructor or by setExtractorTasks, and onBindViewHolder reads it by position.
 * Removal goes through a confirmation dialog to the external RemoveListener, which gets a
 * callback; only when that callback runs does the adapter drop the task and notify the view.
 * Tapping a completed task's link opens a URL built from the REST client's scheme, server address
 * and the task's file name.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.ExtractorTask;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.view.ProgressBarWithValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaExtractorAdapter extends RecyclerView.Adapter<MediaExtractorAdapter.ViewHolder> {

    /**
     * Pattern for the begin and end timestamps shown in every row.
     */
    private static final String TIMESTAMP_HISTORY = "yyyy-MM-dd HH:mm:ss";

    /**
     * Indexed by adapter position; copy-on-write lets the loop in removeTaskById walk a snapshot
     * while other calls change the list.
     */
    private final CopyOnWriteArrayList<ExtractorTask> extractorTasks;

    /**
     * Uses the device's default locale, fixed when the adapter is created.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_HISTORY, Locale.getDefault());
    private RemoveListener removeListener;
    /**
     * The label and both colors are resolved once here, so binding does no resource lookups per
     * row.
     */
    private final String downloadString;
    private final int colorPrimary;
    private final int colorRed;

    /**
     * A null or empty list gives an empty adapter; a non-empty one is copied, so later changes to
     * the caller's ArrayList do not reach the adapter.
     */
    public MediaExtractorAdapter(@NonNull Context context, @Nullable ArrayList<ExtractorTask> extractorTasks, RemoveListener removeListener) {
        if (extractorTasks != null && !extractorTasks.isEmpty()) {
            this.extractorTasks = new CopyOnWriteArrayList<>(extractorTasks);
        } else {
            this.extractorTasks = new CopyOnWriteArrayList<>();
        }
        this.removeListener = removeListener;
        downloadString = context.getString(R.string.label_download);
        colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        colorRed = ContextCompat.getColor(context, R.color.red);
    }

    /**
     * Called only after the user confirms removal; the row disappears only if the implementation
     * calls the supplied TaskRemovedListener.
     */
    public interface RemoveListener {
        void onRemove(ExtractorTask task, int position, TaskRemovedListener listener);
    }

    public interface TaskRemovedListener {
        void onRemoved();
    }

    /**
     * Same value as getItemCount.
     */
    public int getCount() {
        return extractorTasks.size();
    }

    @Override
    public int getItemCount() {
        return extractorTasks.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.fragment_media_extractor_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final ExtractorTask task = extractorTasks.get(position);
        final Context context = viewHolder.background.getContext();

        // A null entry returns before any view is touched, so the row keeps whatever it showed
        // before.
        if (task == null) {
            return;
        }

        // Stores the holder's current adapter position on the task.
        task.setAdapterPosition(viewHolder.getAdapterPosition());

        // Alternates row colors by position: 0 gets the even color, 1 the odd color, 2 the even
        // color again.
        viewHolder.background.setBackgroundColor(getBackground(context, position));
        viewHolder.nameTextView.setText(task.getDisplayName());
        viewHolder.intervalBegin.setText(formatDate(task.getBegin()));
        viewHolder.intervalEnd.setText(formatDate(task.getEnd()));

        switch (task.getStatus()) {
            case QUEUED:
                viewHolder.statusTextView.setVisibility(View.GONE);
                viewHolder.progressBarWithValue.setProgress(task.getProgress());
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.progressBarWithValue.setVisibility(View.VISIBLE);
                break;
            case RUNNING:
                viewHolder.statusTextView.setVisibility(View.GONE);
                viewHolder.progressBarWithValue.setVisibility(View.VISIBLE);
                viewHolder.progressBarWithValue.setProgress(task.getProgress());
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.progressBarWithValue.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                viewHolder.statusTextView.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.progressBarWithValue.setVisibility(View.GONE);
                viewHolder.statusTextView.setText(R.string.error_extractor_failed_to_extract);
                viewHolder.statusTextView.setTextColor(colorRed);
                // Clearing the listener matters because holders are reused: a row that once showed
                // a completed task would otherwise keep its download link.
                viewHolder.statusTextView.setOnClickListener(null);
                break;
            case COMPLETED:
                viewHolder.statusTextView.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.progressBarWithValue.setVisibility(View.GONE);

                // Shows the download label followed by the task size in parentheses.
                viewHolder.statusTextView.setText(downloadString + " (" + task.getSize() + ")");
                viewHolder.statusTextView.setTextColor(colorPrimary);
                viewHolder.statusTextView.setOnClickListener(new DownloadLink(task.getFileName()));
                break;
            default:
                break;
        }

        // The position handed to the listener is read when the user confirms, not when the row was
        // bound.
        viewHolder.removeButton.setOnClickListener((View.OnClickListener) view ->
                new AlertDialog.Builder(context, R.style.main_alert_dialog)
                .setIcon(R.drawable.ic_error_red)
                .setTitle(context.getString(R.string.warning_removing_task))
                .setMessage(context.getString(R.string.warning_remove_task_verbose))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) ->
                removeListener.onRemove(task, viewHolder.getAdapterPosition(), () -> {
                    // The task is searched again inside the callback because positions may have
                    // shifted while the dialog was open; if it is already gone (index -1), nothing
                    // is removed or notified.
                    final int index = extractorTasks.indexOf(task);
                    if (index >= 0) {
                        extractorTasks.remove(index);
                        this.notifyItemRemoved(index);
                    }
                })).setNegativeButton(android.R.string.no, null).show());
    }

    /**
     * Click handler bound to one file name, used for the download link of completed tasks.
     */
    class DownloadLink implements View.OnClickListener {

        private final String fileName;

        DownloadLink(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onClick(View view) {
            // Scheme, server address and file name are joined with no separator added, so any
            // slash must already be part of one of them.
            final String url = RESTClient.getInstance().getBaseScheme() + RESTClient.getInstance().getServerAddress() + fileName;
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so binding reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ConstraintLayout background;
        private final TextView nameTextView;
        private final TextView intervalBegin;
        private final TextView intervalEnd;
        private final TextView statusTextView;
        private final ImageView removeButton;
        private final ProgressBarWithValue progressBarWithValue;

        ViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.fragment_media_extractor_list_main_layout);
            nameTextView = view.findViewById(R.id.fragment_media_extractor_list_title);
            intervalBegin = view.findViewById(R.id.fragment_media_extractor_list_interval_begin);
            intervalEnd = view.findViewById(R.id.fragment_media_extractor_list_interval_end);
            statusTextView = view.findViewById(R.id.fragment_media_extractor_list_status_text_view);
            removeButton = view.findViewById(R.id.fragment_media_extractor_list_icon_remove);
            progressBarWithValue = view.findViewById(R.id.fragment_media_extractor_list_status_seekbar);
        }
    }

    /**
     * Removes every task with the given id, duplicates included; the lock on the list keeps the
     * collect and removeAll steps of two calls from interleaving.
     */
    public void removeTaskById(int taskId) {
        if (extractorTasks.isEmpty()) {
            return;
        }
        ArrayList<ExtractorTask> tasksToRemove = new ArrayList<>();
        synchronized (extractorTasks) {
            for (ExtractorTask task : extractorTasks) {
                if (task.getId() == taskId) {
                    tasksToRemove.add(task);
                }
            }
            if (tasksToRemove.isEmpty()) {
                return;
            }
            extractorTasks.removeAll(tasksToRemove);
        }
    }

    /**
     * The list is cleared before adding, so a null argument leaves the adapter empty when addAll
     * throws.
     */
    public void setExtractorTasks(ArrayList<ExtractorTask> extractorTasks) {
        this.extractorTasks.clear();
        this.extractorTasks.addAll(extractorTasks);
    }

    private String formatDate(Date dateString) {
        return simpleDateFormat.format(dateString);
    }

    /**
     * Even positions get the even-row color and odd positions the odd-row color.
     */
    private int getBackground(@NonNull Context context, int position) {
        return ContextCompat.getColor(context, position % 2 == 0 ? R.color.fragment_history_list_item_even : R.color.fragment_history_list_item_odd);
    }
}
