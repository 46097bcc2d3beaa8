/*
 * Shows the notifications held in the shared NotificationInstanceManager set as RecyclerView rows,
 * and sends row actions to the server. The adapter keeps no list of its own: the item count and
 * the item at each position are read from that singleton. Any change made to the set elsewhere
 * must therefore be followed by a matching notify call here. Adding items merges them into the
 * set, then asks the VirtualNodeManager for the instance of every stored notification to fill in
 * its checked flag and value. Switch changes and remove clicks arrive through
 * NotificationItemListener, which the data-binding layout calls with the row's NotificationData.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import butterknife.ButterKnife;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.databinding.FragmentNotificationListItemBinding;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.virt.VirtualNodeManager;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Binds Notification data to Recycler View
 */

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    /**
     * Package-visible log tag, also used by the anonymous listeners nested in this class.
     */
    static final String TAG = NotificationAdapter.class.getName();

    /**
     * A single listener instance is shared by every bound row; its handlers get the row's data as
     * an argument.
     */
    private final NotificationItemListener notificationItemListener;
    /**
     * Kept as fields so the collapse click can tell which arrow is shown by comparing the image
     * view's current drawable to these exact objects.
     */
    private final Drawable arrowDown;
    private final Drawable arrowUp;
    /**
     * Used for instance lookups and state changes; the remove flow creates a separate manager for
     * destroying instances.
     */
    private final VirtualNodeManager virtualNodeManager;

    public NotificationAdapter(Context context) {
        this.notificationItemListener = new NotificationItemListener();
        arrowDown = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_gray);
        arrowUp = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_up_gray);
        this.virtualNodeManager = new VirtualNodeManager();
    }

    /**
     * Add new notification to its list
     *
     * @param notifications Collection of NotificationData
     */
    public void addToNotificationDataList(@NonNull Collection<NotificationData> notifications) {
        // Taken before addAll so it reflects the count before the new items are added, which is
        // the position of the first of them.
        int firstLocation = getItemCount();
        // Returns how many incoming notifications had an id not yet in the set. Those are appended
        // after the existing items, while items with matching ids are updated in place with no
        // notify call here.
        int errorCount = NotificationInstanceManager.getInstance().addAll(notifications);
        // Runs before the early return and covers every stored notification, not only new ones, so
        // updated items are refreshed too. Results arrive later through callbacks.
        retrieveInstanceInformation();
        if (errorCount == 0) {
            return;
        }
        // For example, with stored ids 1 and 2 and incoming ids 2 and 3, firstLocation is 2 and
        // the count is 1, so one insertion is reported at position 2.
        notifyItemRangeInserted(firstLocation, errorCount);
    }

    @Override
    public int getItemCount() {
        // Backed entirely by the singleton set, so the count follows the set as soon as it
        // changes.
        return NotificationInstanceManager.getInstance().size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Null when the position is at or beyond the set size, for example if the set shrank
        // before this bind. The row then keeps whatever it showed before.
        final NotificationData notificationData = NotificationInstanceManager.getInstance().get(position);
        if (notificationData == null) {
            return;
        }

        // Gives the layout the listener and the item so its binding expressions can route switch
        // and button events with this row's data.
        viewHolder.binding.setItemListener(notificationItemListener);
        viewHolder.binding.setNotification(notificationData);

        AppCompatImageView arrowView = viewHolder.binding.fragmentNotificationItemCollapseIcon;

        // Set again on every bind, replacing the listener left from the row's previous item. The
        // visibility of the secondary section is not reset on bind, so a recycled row keeps its
        // expanded or collapsed state.
        arrowView.setOnClickListener(v -> {
            ConstraintLayout container = viewHolder.binding.fragmentNotificationLayoutSecondary;
            // VISIBLE becomes GONE, and any other state (GONE or INVISIBLE) becomes VISIBLE.
            int visibility = container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            container.setVisibility(visibility);
            // Relies on reference equality with the cached drawables; if the view holds any other
            // drawable, the down arrow is shown.
            arrowView.setImageDrawable(arrowView.getDrawable() == arrowDown ? arrowUp : arrowDown);
        });

        // Runs after the binding variables are set, so the checkbox states end up matching the
        // channel map.
        checkChannels(viewHolder, notificationData);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        FragmentNotificationListItemBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()),
                R.layout.fragment_notification_list_item, parent, false);
        return new ViewHolder(binding);
    }

    /**
     * Set the list of notifications
     *
     * @param notificationData Collection of NotificationData
     */
    public void setNotificationDataList(@NonNull Collection<NotificationData> notificationData) {
        // After clearing, every incoming notification counts as new in addToNotificationDataList.
        // The cleared items were never notified as removed, so the whole list is notified as
        // changed, which also covers the insertion notified there.
        NotificationInstanceManager.getInstance().clear();
        addToNotificationDataList(notificationData);
        notifyDataSetChanged();
    }

    /**
     * Syncs the SMS, push and email checkboxes with the notification's channel map, calling
     * setChecked only on boxes whose state differs.
     */
    private void checkChannels(ViewHolder viewHolder, NotificationData notificationData) {
        TreeMap<NotificationData.NotificationChannel, Boolean> channelsMap =
                notificationData.getChannelBooleanTreeMap();

        Boolean smsEnabled = channelsMap.get(NotificationData.NotificationChannel.SMS);
        Boolean pushEnabled = channelsMap.get(NotificationData.NotificationChannel.PUSH);
        Boolean emailEnabled = channelsMap.get(NotificationData.NotificationChannel.EMAIL);

        if (viewHolder.binding.fragmentNotificationItemCheckboxSms.isChecked() != smsEnabled) {
            viewHolder.binding.fragmentNotificationItemCheckboxSms.setChecked(smsEnabled);
        }

        if (viewHolder.binding.fragmentNotificationItemCheckboxPushNotification.isChecked() != pushEnabled) {
            viewHolder.binding.fragmentNotificationItemCheckboxPushNotification.setChecked(pushEnabled);
        }

        if (viewHolder.binding.fragmentNotificationItemCheckboxEmail.isChecked() != emailEnabled) {
            viewHolder.binding.fragmentNotificationItemCheckboxEmail.setChecked(emailEnabled);
        }
    }

    /**
     * Returns the value of the first argument whose name equals searchKey exactly. It returns null
     * when the key is empty, the list is null or empty, or no name matches.
     */
    @Nullable
    private String getArgumentByKey(List<Argument> arguments, String searchKey) {
        if (TextUtils.isEmpty(searchKey) || arguments == null || arguments.isEmpty()) {
            return null;
        }

        String target = null;
        for (Argument a : arguments) {
            if (a.getName().equals(searchKey)) {
                target = a.getValue();
                // Stops at the first match, so a later argument with the same name is ignored.
                break;
            }
        }
        return target;
    }

    /**
     * Requests each stored notification's instance by its JID. Errors are only logged and leave
     * that item unchanged.
     */
    private void retrieveInstanceInformation() {
        for (final NotificationData data : NotificationInstanceManager.getInstance().getNotificationDataSet()) {
            virtualNodeManager.retrieveInstance(data.getJid(), new VirtualNodeManager.InstanceListener() {
                @Override
                public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                    for (com.pelvalin.protocol.error.Error error : errors) {
                        Log.e(TAG, "[retrieveInstanceInformation - onError] " + error);
                    }
                }

                @Override
                public void onInstance(InstanceIQ.State state,
                                       String definitionId, List<Argument> arguments,
                                       String purpose) {
                    Log.i(TAG, "[retrieveInstanceInformation - onInstance] "
                            + "state: " + state
                            + ", definitionId: " + definitionId
                            + ", arguments: " + arguments.toString());
                    // The checked flag is set on AsyncTask's background executor, and is true only
                    // for an ACTIVE state. The value below is set on the callback's own thread, so
                    // the two updates can land in either order.
                    AsyncTask.execute(() -> data.setChecked(state == InstanceIQ.State.ACTIVE));
                    // Takes the argument named "value"; the item's value becomes null when the
                    // instance has no such argument.
                    data.setValue(getArgumentByKey(arguments, "value"));
                }
            });
        }
    }

    /**
     * Holds the generated binding so onBindViewHolder can reach the row's views and binding
     * variables.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final FragmentNotificationListItemBinding binding;

        ViewHolder(FragmentNotificationListItemBinding binding) {
            super(binding.getRoot());
            ButterKnife.bind(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Handlers that the row layout invokes with the clicked view and that row's NotificationData.
     */
    public class NotificationItemListener {
        public void onCheckedChanged(View view, NotificationData notificationData) {
            // Assumes the event comes from a Switch; the cast fails for any other view.
            Switch vView = (Switch) view;
            // The local item is updated only after the server accepts the change. On error, the
            // switch keeps its new position while the data keeps its old flag.
            NotificationAdapter.this.virtualNodeManager.changeState(
                    notificationData.getJid(),
                    vView.isChecked(),
                    new VirtualNodeManager.OperationListener() {
                        @Override
                        public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                            for (com.pelvalin.protocol.error.Error error : errors) {
                                Log.e(TAG, "[onCheckedChanged - onError] " + error);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            // Reads the switch again at callback time, so if it was toggled in the
                            // meantime, the newer position is stored.
                            notificationData.setChecked(vView.isChecked());
                        }
                    });
        }

        public void onRemoveButtonClicked(View view, NotificationData notification) {
            // Nothing changes until the user confirms; the negative button only closes the dialog.
            new AlertDialog.Builder(view.getContext(), R.style.main_alert_dialog)
                    .setTitle(R.string.warning_remove_notification)
                    .setPositiveButton(R.string.label_remove, (dialog, which) -> {
                        // Looked up when the user confirms, not when the row was bound, and reused
                        // as the removed position when the server replies.
                        int position = NotificationInstanceManager.getInstance().indexOf(notification);

                        // The item leaves the local set only once the server confirms its delete,
                        // so a refused delete keeps it listed. The server delete is skipped when the
                        // item is already gone.
                        if (position >= 0) {
                            RESTClient.getInstance().
                                    deleteDeviceNotificationInstance(
                                            notification.getId(),
                                            new RESTClient.DeviceNotificationDeleteReceiver() {
                                                @Override
                                                public void onError(int code, @Nullable String message) {
                                                    // A failed delete is only logged, and the row stays.
                                                    Log.e(TAG, "[onError] code: " + code + ", message: " + message);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    // The item is removed and the adapter told
                                                    // only after the server confirms. The virtual
                                                    // instance is destroyed afterwards.
                                                    NotificationInstanceManager.getInstance().remove(notification);
                                                    NotificationAdapter.this.notifyItemRemoved(position);

                                                    // Destroying the virtual instance happens after the
                                                    // row is already gone, and either outcome is only
                                                    // logged.
                                                    VirtualNodeManager virtualNodeManager = new VirtualNodeManager();
                                                    virtualNodeManager.destroyInstance(notification.getJid(),
                                                            new VirtualNodeManager.OperationListener() {
                                                                @Override
                                                                public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                                                                    Log.e(TAG, "[destroyInstance - onSuccess]");
                                                                    for (com.pelvalin.protocol.error.Error error : errors) {
                                                                        Log.e(TAG, "[destroyInstance - onError] " + error);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onSuccess() {
                                                                    Log.i(TAG, "[destroyInstance - onSuccess]");
                                                                }
                                                            });
                                                }
                                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        public void onSaveButtonClicked(View view, NotificationData notification) {
        }
    }
}
