/*
 * Gives typed access to the views of the notification list item layout and declares its two
 * bindable variables: a NotificationData and a NotificationAdapter.NotificationItemListener. The
 * static inflate and bind methods pass the layout to DataBindingUtil, which returns a concrete
 * subclass. That subclass implements the abstract setters and writes the variables into the views.
 * Callers inflate or bind first and then set the variables. The getters only return what was last
 * set and touch no view.
 */
package com.pelvalin.integratech.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.NotificationAdapter;
import com.pelvalin.integratech.data.NotificationData;

/**
 * Each view field is final and assigned once in the constructor, so one binding object refers only
 * to the views of the single tree it was created for.
 */
public abstract class FragmentNotificationListItemBinding extends ViewDataBinding {

    @NonNull
    public final Button fragmentNotificationItemButtonRemove;
    @NonNull
    public final Button fragmentNotificationItemButtonSave;
    @NonNull
    public final CheckBox fragmentNotificationItemCheckboxEmail;
    @NonNull
    public final CheckBox fragmentNotificationItemCheckboxPushNotification;
    @NonNull
    public final CheckBox fragmentNotificationItemCheckboxSms;
    @NonNull
    public final AppCompatImageView fragmentNotificationItemCollapseIcon;
    @NonNull
    public final TextView fragmentNotificationItemFeatureName;
    @NonNull
    public final TextView fragmentNotificationItemName;
    @NonNull
    public final Switch fragmentNotificationItemSwitch;
    @NonNull
    public final TextView fragmentNotificationItemTextViewChannelLabel;
    @NonNull
    public final TextView fragmentNotificationItemTimestamp;
    @NonNull
    public final TextView fragmentNotificationItemValueName;
    @NonNull
    public final ConstraintLayout fragmentNotificationLayoutMain;
    @NonNull
    public final ConstraintLayout fragmentNotificationLayoutPrimary;
    @NonNull
    public final ConstraintLayout fragmentNotificationLayoutSecondary;
    @NonNull
    public final TextView textView7;
    @NonNull
    public final View view2;
    /**
     * Only the subclass setter assigns this field, and null is accepted; getNotification returns
     * it as is.
     */
    @Bindable
    protected NotificationData mNotification;
    /**
     * Receives clicks from the item's switch and buttons; when it is null, the subclass's click
     * handler ignores those clicks.
     */
    @Bindable
    protected NotificationAdapter.NotificationItemListener mItemListener;

    /**
     * Receives views already located in the layout, in a fixed order. The subclass takes each one
     * from an index of the array it builds from the layout, so this parameter order must match
     * those indices. _localFieldCount goes straight to ViewDataBinding.
     */
    protected FragmentNotificationListItemBinding(DataBindingComponent _bindingComponent, View _root,
            int _localFieldCount, Button fragmentNotificationItemButtonRemove,
            Button fragmentNotificationItemButtonSave, CheckBox fragmentNotificationItemCheckboxEmail,
            CheckBox fragmentNotificationItemCheckboxPushNotification,
            CheckBox fragmentNotificationItemCheckboxSms,
            AppCompatImageView fragmentNotificationItemCollapseIcon,
            TextView fragmentNotificationItemFeatureName, TextView fragmentNotificationItemName,
            Switch fragmentNotificationItemSwitch,
            TextView fragmentNotificationItemTextViewChannelLabel,
            TextView fragmentNotificationItemTimestamp, TextView fragmentNotificationItemValueName,
            ConstraintLayout fragmentNotificationLayoutMain,
            ConstraintLayout fragmentNotificationLayoutPrimary,
            ConstraintLayout fragmentNotificationLayoutSecondary, TextView textView7, View view2) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentNotificationItemButtonRemove = fragmentNotificationItemButtonRemove;
        this.fragmentNotificationItemButtonSave = fragmentNotificationItemButtonSave;
        this.fragmentNotificationItemCheckboxEmail = fragmentNotificationItemCheckboxEmail;
        this.fragmentNotificationItemCheckboxPushNotification = fragmentNotificationItemCheckboxPushNotification;
        this.fragmentNotificationItemCheckboxSms = fragmentNotificationItemCheckboxSms;
        this.fragmentNotificationItemCollapseIcon = fragmentNotificationItemCollapseIcon;
        this.fragmentNotificationItemFeatureName = fragmentNotificationItemFeatureName;
        this.fragmentNotificationItemName = fragmentNotificationItemName;
        this.fragmentNotificationItemSwitch = fragmentNotificationItemSwitch;
        this.fragmentNotificationItemTextViewChannelLabel = fragmentNotificationItemTextViewChannelLabel;
        this.fragmentNotificationItemTimestamp = fragmentNotificationItemTimestamp;
        this.fragmentNotificationItemValueName = fragmentNotificationItemValueName;
        this.fragmentNotificationLayoutMain = fragmentNotificationLayoutMain;
        this.fragmentNotificationLayoutPrimary = fragmentNotificationLayoutPrimary;
        this.fragmentNotificationLayoutSecondary = fragmentNotificationLayoutSecondary;
        this.textView7 = textView7;
        this.view2 = view2;
    }

    /**
     * Returns the last value given to setNotification without reading any view.
     */
    @Nullable
    public NotificationData getNotification() {
        return mNotification;
    }

    /**
     * The subclass stores the value, marks it dirty and schedules a rebind, so the views change
     * later rather than during this call.
     */
    public abstract void setNotification(@Nullable NotificationData notification);

    @Nullable
    public NotificationAdapter.NotificationItemListener getItemListener() {
        return mItemListener;
    }

    /**
     * Same contract as setNotification, but for the click listener.
     */
    public abstract void setItemListener(@Nullable NotificationAdapter.NotificationItemListener itemListener);

    /**
     * Uses the process-wide default binding component; with attachToRoot false, the root only
     * supplies layout parameters, as with LayoutInflater.
     */
    @NonNull
    public static FragmentNotificationListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast holds because DataBindingUtil builds the binding class registered for the layout id
     * passed here.
     */
    @NonNull
    public static FragmentNotificationListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent component) {
        return (FragmentNotificationListItemBinding) DataBindingUtil
                .<FragmentNotificationListItemBinding>inflate(inflater,
                        R.layout.fragment_notification_list_item, root,
                        attachToRoot, component);
    }

    /**
     * Inflates without a parent, so the returned root has no container layout parameters until it
     * is added to one.
     */
    @NonNull
    public static FragmentNotificationListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Equivalent to the four-argument form with a null root and attachToRoot false.
     */
    @NonNull
    public static FragmentNotificationListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent component) {
        return (FragmentNotificationListItemBinding) DataBindingUtil
                .<FragmentNotificationListItemBinding>inflate(inflater,
                        R.layout.fragment_notification_list_item, null, false,
                        component);
    }

    /**
     * For a view already inflated from this layout by other means; uses the default component.
     */
    public static FragmentNotificationListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must come from fragment_notification_list_item, because the layout id passed here
     * decides which binding class is built for it.
     */
    public static FragmentNotificationListItemBinding bind(@NonNull View view,
            @Nullable DataBindingComponent component) {
        return (FragmentNotificationListItemBinding) bind(component, view,
                R.layout.fragment_notification_list_item);
    }
}
