/*
 * Fills a list item's views from a NotificationData and routes clicks on its switch and two
 * buttons to a NotificationItemListener. Setting either variable sets a bit in mDirtyFlags and
 * requests a rebind. executeBindings later takes and clears those bits under the object lock and
 * updates only the views whose inputs changed. The three click callbacks share one handler keyed
 * by a source id. That handler reads the current notification and listener at click time, so a new
 * listener takes effect without touching any view.
 */
package com.pelvalin.integratech.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.View;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.NotificationAdapter;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.generated.callback.OnClickListener;

/**
 * Implements OnClickListener.Listener so that each of the three OnClickListener objects calls back
 * into _internalCallbackOnClick with its own source id.
 */
public class FragmentNotificationListItemBindingImpl extends FragmentNotificationListItemBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the ids of views that carry no binding expression to slots 9 to 17 of the bindings
     * array. Slots 0 to 8 hold the tagged bound views, with slot 0 being the root CardView.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_notification_layout_main, 9);
        sViewsWithIds.put(R.id.fragment_notification_layout_primary, 10);
        sViewsWithIds.put(R.id.fragment_notification_item_collapse_icon, 11);
        sViewsWithIds.put(R.id.fragment_notification_layout_secondary, 12);
        sViewsWithIds.put(R.id.view2, 13);
        sViewsWithIds.put(R.id.fragment_notification_item_text_view_channel_label, 14);
        sViewsWithIds.put(R.id.fragment_notification_item_checkbox_sms, 15);
        sViewsWithIds.put(R.id.fragment_notification_item_checkbox_email, 16);
        sViewsWithIds.put(R.id.fragment_notification_item_checkbox_push_notification, 17);
    }
    // views
    @NonNull
    private final CardView mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // bit 1: notification, bit 2: itemListener, bit 4: initial binding of click listeners
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the root tree and returns an 18-slot array, one slot per index from 0 to
     * 17, which the private constructor spreads over the base fields.
     */
    public FragmentNotificationListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private FragmentNotificationListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are passed because no observable object is tracked. The slot order
        // must match the base constructor's parameters; for example, slot 8 is the remove button
        // and slot 7 the save button.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[7]
            , (android.widget.CheckBox) bindings[16]
            , (android.widget.CheckBox) bindings[17]
            , (android.widget.CheckBox) bindings[15]
            , (android.support.v7.widget.AppCompatImageView) bindings[11]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.Switch) bindings[6]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.support.constraint.ConstraintLayout) bindings[9]
            , (android.support.constraint.ConstraintLayout) bindings[10]
            , (android.support.constraint.ConstraintLayout) bindings[12]
            , (android.widget.TextView) bindings[3]
            , (android.view.View) bindings[13]
            );
        // The tags served only to locate bound views while the array was built, so they are
        // cleared here.
        this.fragmentNotificationItemButtonRemove.setTag(null);
        this.fragmentNotificationItemButtonSave.setTag(null);
        this.fragmentNotificationItemFeatureName.setTag(null);
        this.fragmentNotificationItemName.setTag(null);
        this.fragmentNotificationItemSwitch.setTag(null);
        this.fragmentNotificationItemTimestamp.setTag(null);
        this.fragmentNotificationItemValueName.setTag(null);
        this.mboundView0 = (android.support.v7.widget.CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.textView7.setTag(null);
        // Stores this binding on the root, so a later bind call on the same view can find it.
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        mCallback3 = new OnClickListener(this, 3);
        // Sets the initial bit, so the first executeBindings attaches the listeners and fills
        // every view.
        invalidateAll();
    }

    /**
     * Assigns 0x4 instead of OR-ing it in. 0x4 alone passes both masks in executeBindings (0x4 &
     * 0x5 = 0x4), so every text is refreshed and the listeners are reattached.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Returns true while any bit is set, including the all-ones starting value of mDirtyFlags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 1 and 2 are the same ids the setters pass to notifyPropertyChanged. Any other id changes
     * nothing and returns false. A value of the wrong type makes the cast throw
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setNotification((NotificationData) variable);
        }
        else if (2 == variableId) {
            setItemListener((NotificationAdapter.NotificationItemListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNotification(@Nullable NotificationData Notification) {
        this.mNotification = Notification;
        // executeBindings takes the same lock, so this bit either lands in a running pass's
        // snapshot or waits for the next pass.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setItemListener(@Nullable NotificationAdapter.NotificationItemListener ItemListener) {
        this.mItemListener = ItemListener;
        synchronized(this) {
            // No mask in executeBindings tests bit 0x2, so a new listener alone updates no view;
            // the click handler reads mItemListener when a click arrives.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change ever requires a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and resets the flags in one locked step. A setter called during this pass then
        // sets a fresh bit and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String notificationDeviceName = null;
        boolean notificationSwitchChecked = false;
        // Reads the fields once into locals, so every view in this pass is filled from the same
        // object.
        com.pelvalin.integratech.data.NotificationData notification = mNotification;
        com.pelvalin.integratech.controller.NotificationAdapter.NotificationItemListener itemListener = mItemListener;
        java.lang.String notificationTimestampAsString = null;
        java.lang.String notificationValue = null;
        java.lang.String notificationFeatureName = null;
        java.lang.String notificationNotificationName = null;

        // Mask 0x5 covers a new notification (0x1) and a full invalidation (0x4). Example: after
        // setNotification alone the flags are 0x1, so this block runs while the 0x4 block below is
        // skipped.
        if ((dirtyFlags & 0x5L) != 0) {

            // With a null notification the locals keep their defaults, so the text views receive
            // null text and the switch is set unchecked.
            if (notification != null) {
                // read notification.deviceName
                notificationDeviceName = notification.getDeviceName();
                // read notification.Value
                notificationValue = notification.getValue();
                // read notification.NotificationName
                notificationNotificationName = notification.getNotificationName();
                // read notification.FeatureName
                notificationFeatureName = notification.getFeatureName();
                // read notification.timestampAsString
                notificationTimestampAsString = notification.getTimestampAsString();
                // read notification.SwitchChecked
                notificationSwitchChecked = notification.getSwitchChecked();
            }
        }

        // The listeners are fixed objects, so they are attached only on the initial or full
        // invalidation and left alone afterwards.
        if ((dirtyFlags & 0x4L) != 0) {

            this.fragmentNotificationItemButtonRemove.setOnClickListener(mCallback3);
            this.fragmentNotificationItemButtonSave.setOnClickListener(mCallback2);
            this.fragmentNotificationItemSwitch.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            TextViewBindingAdapter.setText(this.fragmentNotificationItemFeatureName, notificationFeatureName);
            TextViewBindingAdapter.setText(this.fragmentNotificationItemName, notificationNotificationName);
            // Sets the switch state from the data; user toggles reach the code through the click
            // listener mCallback1, not a checked-change listener.
            CompoundButtonBindingAdapter.setChecked(this.fragmentNotificationItemSwitch, notificationSwitchChecked);
            TextViewBindingAdapter.setText(this.fragmentNotificationItemTimestamp, notificationTimestampAsString);
            TextViewBindingAdapter.setText(this.fragmentNotificationItemValueName, notificationValue);
            // textView7 displays the device name.
            TextViewBindingAdapter.setText(this.textView7, notificationDeviceName);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each case copies the fields into locals first, so the listener that passed the null
        // check is the one called. A null listener makes the click do nothing; a null notification
        // is passed on as is.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // itemListener != null
                boolean itemListenerJavaLangObjectNull = false;
                // notification
                com.pelvalin.integratech.data.NotificationData notification = mNotification;
                // itemListener
                com.pelvalin.integratech.controller.NotificationAdapter.NotificationItemListener itemListener = mItemListener;

                itemListenerJavaLangObjectNull = (itemListener) != (null);
                if (itemListenerJavaLangObjectNull) {

                    // Invoked from the switch's click listener, which Android calls after the
                    // click has toggled the switch.
                    itemListener.onCheckedChanged(callbackArg_0, notification);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // itemListener != null
                boolean itemListenerJavaLangObjectNull = false;
                // notification
                com.pelvalin.integratech.data.NotificationData notification = mNotification;
                // itemListener
                com.pelvalin.integratech.controller.NotificationAdapter.NotificationItemListener itemListener = mItemListener;

                itemListenerJavaLangObjectNull = (itemListener) != (null);
                if (itemListenerJavaLangObjectNull) {

                    // Source id 2 belongs to the save button.
                    itemListener.onSaveButtonClicked(callbackArg_0, notification);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // itemListener != null
                boolean itemListenerJavaLangObjectNull = false;
                // notification
                com.pelvalin.integratech.data.NotificationData notification = mNotification;
                // itemListener
                com.pelvalin.integratech.controller.NotificationAdapter.NotificationItemListener itemListener = mItemListener;

                itemListenerJavaLangObjectNull = (itemListener) != (null);
                if (itemListenerJavaLangObjectNull) {

                    // Source id 3 belongs to the remove button.
                    itemListener.onRemoveButtonClicked(callbackArg_0, notification);
                }
                break;
            }
        }
    }
}
