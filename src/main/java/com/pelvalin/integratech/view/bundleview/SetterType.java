/*
 * Builds a stepper for a numeric feature: minus and plus change the shown value by one within
 * 0–100, and an apply button sends the edited value to the feature listener. Each press first
 * reads the text view back (suffix removed) into the feature's numeric edit value and steps from
 * there. Long presses repeat the step every 150 ms on a Timer thread while the button stays
 * pressed, posting text changes to the main looper. A shared handler reverts the view to the
 * stored value if apply is not pressed within a configured delay. Connection state enables and
 * recolours the step buttons.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provide a specific view to add on elements of type "Bundle"
 * which grouping device's functionalities such as "Camera",
 * "Microphone", "Lighting".
 */
public class SetterType extends GenericType {
    private static final String TAG = SetterType.class.getName();
    /**
     * Bounds and step size of the stepper; they are bytes but are compared against float and int
     * values, so 0 and 100 act as inclusive limits.
     */
    private static final byte MIN_VALUE = 0;
    private static final byte MAX_VALUE = 100;
    private static final byte MODIFIED_VALUE = 1;
    /**
     * Milliseconds before an unapplied edit is reverted; read from resources in the constructor.
     */
    private final long DELAY_AUTO_HIDE_ICONS;
    /**
     * Static, so one handler serves every SetterType; each instance posts and removes only its own
     * autoHideApplyIcon runnable, so instances do not cancel each other's timeouts.
     */
    private static final Handler autoHideIconHandler = new Handler();
    /**
     * These four view fields are assigned both by the binding class and by the constructor's own
     * lookups.
     */
    @BindView(R.id.card_item_setter_apply)
            ImageView applyButton;
    @BindView(R.id.card_item_setter_negative)
            ImageView negativeButton;
    @BindView(R.id.card_item_setter_positive)
            ImageView positiveButton;
    @BindView(R.id.card_item_setter_value)
            TextView valueTextView;

    /**
     * Cached by loadNumericEditValue and read by the click listeners and the long-press timer
     * tasks.
     */
    private BundleData.DeviceData.FeatureData featureData;

    /**
     * Sends the edited value, clears the editing flag and cancels the pending auto-hide so the
     * view is not reverted after the user confirms.
     */
    private final View.OnClickListener onApplyButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BundleData.DeviceData.FeatureData featureData = getDeviceFeature();

            applyButton.setVisibility(View.INVISIBLE);
            featureData.setIsEditing(false);
            getDeviceFeatureListener().onDeviceFeatureModified(featureData, String.valueOf(featureData.getNumericEditValue()));
            autoHideIconHandler.removeCallbacks(autoHideApplyIcon);
            valueTextView.setBackgroundResource(R.drawable.card_bundle_border_top_bottom);
        }
    };

    /**
     * Posted with DELAY_AUTO_HIDE_ICONS after each step; if apply is not pressed in time, the view
     * falls back to the feature's stored value.
     */
    private final Runnable autoHideApplyIcon = new Runnable() {
        @Override
        public void run() {
            restoreSetterView();
        }
    };

    private final View.OnClickListener onNegativeButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reloads from the text so the step starts from what is shown, e.g. text "20%" with
            // suffix "%" gives 20, then 19.
            loadNumericEditValue();
            float newValue = featureData.getNumericEditValue();
            // At 0 the press does nothing, so the value never goes below MIN_VALUE.
            if (newValue > MIN_VALUE) {
                setterClickEvent(newValue - MODIFIED_VALUE);
            }
        }
    };

    private final View.OnLongClickListener onNegativeButtonLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            loadNumericEditValue();
            // Already at the minimum: returning false leaves the long press unconsumed, and the
            // click handler's own bound check still stops any change.
            final int value = getTextViewValue();
            if (value == MIN_VALUE) {
                return false;
            } else {
                applyButton.setVisibility(View.VISIBLE);
                final Timer timer = new Timer();
                // Runs on a Timer thread starting at once and then every 150 ms; each tick reads
                // the edit value lowered by the previous tick, so holding from 10 reaches 0 after
                // about 1.4 s and the next tick cancels the timer.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Releasing the button stops the repetition and restores the normal text
                        // background on the main thread.
                        if (view.isPressed()) {
                            final float newValue = featureData.getNumericEditValue();
                            if (newValue > MIN_VALUE) {
                                updateUIDuringLongClick(newValue - MODIFIED_VALUE);
                            } else {
                                timer.cancel();
                                updateUIAfterLongClick();
                            }
                        } else {
                            timer.cancel();
                            updateUIAfterLongClick();
                        }
                    }
                }, 0, 150);
            }
            // Consumes the long press so no extra click step fires on release.
            return true;
        }
    };

    private final View.OnClickListener onPositiveButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadNumericEditValue();
            float newValue = featureData.getNumericEditValue();
            if (newValue < MAX_VALUE) {
                setterClickEvent(newValue + MODIFIED_VALUE);
            }
        }
    };

    /**
     * Mirror of the negative long press: counts up every 150 ms until release or MAX_VALUE.
     */
    private final View.OnLongClickListener onPositiveButtonLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            loadNumericEditValue();
            int value = getTextViewValue();
            // At the maximum, the long press is not consumed and no timer is started.
            if (value == MAX_VALUE) {
                return false;
            } else {
                applyButton.setVisibility(View.VISIBLE);
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (view.isPressed()) {
                            final float newValue = featureData.getNumericEditValue();
                            if (newValue < MAX_VALUE) {
                                updateUIDuringLongClick(newValue + MODIFIED_VALUE);
                            } else {
                                timer.cancel();
                                updateUIAfterLongClick();
                            }
                        } else {
                            timer.cancel();
                            updateUIAfterLongClick();
                        }
                    }
                }, 0, 150);
            }
            return true;
        }
    };

    /**
     * Unlike the other views, this constructor requires a listener, since apply always calls it.
     */
    public SetterType(@NonNull Context context, @NonNull View parent, @NonNull View container,
                      @NonNull View childView, @NonNull AdapterBuilder.DeviceFeatureListener deviceFeatureListener) {
        super(context, parent, container, deviceFeatureListener);

        // Views are looked up directly here, so this class works without running the binding
        // class.
        applyButton = childView.findViewById(R.id.card_item_setter_apply);
        negativeButton = childView.findViewById(R.id.card_item_setter_negative);
        positiveButton = childView.findViewById(R.id.card_item_setter_positive);
        valueTextView = childView.findViewById(R.id.card_item_setter_value);

        negativeButton.setOnClickListener(onNegativeButtonClicked);
        positiveButton.setOnClickListener(onPositiveButtonClicked);
        applyButton.setOnClickListener(onApplyButtonClicked);
        negativeButton.setOnLongClickListener(onNegativeButtonLongClicked);
        positiveButton.setOnLongClickListener(onPositiveButtonLongClicked);

        // Read after super() because getContext() comes from the parent type.
        DELAY_AUTO_HIDE_ICONS = getContext().getResources().getInteger(R.integer.delay_auto_hide_icons);
    }

    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState newState) {
        // Only the step buttons follow the state; the apply button's enabled flag is never
        // changed.
        positiveButton.setEnabled(newState == FeatureState.CONNECTED);
        negativeButton.setEnabled(newState == FeatureState.CONNECTED);

        this.modifyLabelAndTimestampColor(newState);

        if (getFeatureErrorContainer() != null) {
            getFeatureErrorContainer().setVisibility(newState == FeatureState.CONNECTED ? View.GONE : View.VISIBLE);
        }

        // INIT and FAILED remove the apply button with GONE, while CONNECTED uses INVISIBLE so it
        // keeps its space; other states leave colours untouched.
        switch (newState) {
            case INIT:
                // Visibility and colour are compared first so unchanged views are not set again.
                if (applyButton.getVisibility() != View.GONE) {
                    applyButton.setVisibility(View.GONE);
                }

                if(valueTextView.getCurrentTextColor() != colorInk25) {
                    valueTextView.setTextColor(colorInk25);
                }

                positiveButton.setColorFilter(colorInk25, PorterDuff.Mode.MULTIPLY);
                negativeButton.setColorFilter(colorInk25, PorterDuff.Mode.MULTIPLY);
                break;
            case CONNECTED:
                if (applyButton.getVisibility() != View.INVISIBLE) {
                    applyButton.setVisibility(View.INVISIBLE);
                }

                if(valueTextView.getCurrentTextColor() != colorInk75) {
                    valueTextView.setTextColor(colorInk75);
                }

                positiveButton.setColorFilter(colorSea, PorterDuff.Mode.MULTIPLY);
                negativeButton.setColorFilter(colorSea, PorterDuff.Mode.MULTIPLY);
                break;
            case FAILED:
                if (applyButton.getVisibility() != View.GONE) {
                    applyButton.setVisibility(View.GONE);
                }

                if(valueTextView.getCurrentTextColor() != colorRed) {
                    valueTextView.setTextColor(colorRed);
                }

                positiveButton.setColorFilter(colorRed, PorterDuff.Mode.MULTIPLY);
                negativeButton.setColorFilter(colorRed, PorterDuff.Mode.MULTIPLY);
                break;
            default:
                break;
        }

        // The parent error container follows the feature's show-error flag rather than the new
        // state.
        if (getDeviceFeature().isShowErrorLayout()) {
            if ((getParentErrorContainer().getVisibility() != View.VISIBLE)) {
                getParentErrorContainer().setVisibility(View.VISIBLE);
            }
        } else {
            if ((getParentErrorContainer().getVisibility() != View.GONE)) {
                getParentErrorContainer().setVisibility(View.GONE);
            }
        }

        // Stored last, once the view matches the new state.
        getDeviceFeature().setOldState(newState);
    }

    @Override
    public void updateViewDataValue() {
        final BundleData.DeviceData.FeatureData featureData = getDeviceFeature();

        // Unused view to display, no need to update values.
        if (featureData == null) {
            return;
        }

        final String newValue = featureData.getValue();

        // "N/A" is shown bare; any other value gets the suffix, e.g. "21" with "°C" shows "21°C".
        String suffix = !"N/A".equals(newValue) ? getDeviceFeature().getValueSuffix() : "";

        modifyTextViewValue(this.valueTextView, newValue + suffix);

        featureData.setOldValue(newValue);
    }

    /**
     * Reads the shown number back: removes the suffix, parses a float and rounds, e.g. "21.6°C"
     * gives 22; any failure, such as "N/A", is logged and yields 0.
     */
    private int getTextViewValue() {
        try {
            String valueString = String.valueOf(this.valueTextView.getText());

            // Remove suffix to value.
            final String suffix = getDeviceFeature().getValueSuffix();
            if (!suffix.isEmpty()) {
                valueString = valueString.replace(suffix, "");
            }

            float valueFloat = Float.parseFloat(valueString);
            return Math.round(valueFloat);
        } catch (Exception e) {
            Log.e(TAG, "[getTextViewValue]: " + e);
            return 0;
        }
    }

    /**
     * Refreshes the cached featureData and seeds its edit value from the displayed text, so every
     * step starts from the screen value.
     */
    private void loadNumericEditValue() {
        featureData = getDeviceFeature();
        featureData.setNumericEditValue(getTextViewValue());
    }

    /**
     * Restore to base configuration.
     */
    private void restoreSetterView() {
        // Clears the edit and shows the stored value again; the edit value is reset only when the
        // stored value is not "N/A".
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        applyButton.setVisibility(View.INVISIBLE);
        featureData.setIsEditing(false);
        final String value = featureData.getValue();
        final boolean isAvailable = !"N/A".equals(value);
        modifyTextViewValue(valueTextView, value + (isAvailable ? featureData.getValueSuffix() : ""));
        if (isAvailable) {
            featureData.setNumericEditValue(Float.valueOf(value));
        }
        Drawable newBackground = ContextCompat.getDrawable(getContext(), R.drawable.card_bundle_border_top_bottom);

        if (!valueTextView.getBackground().equals(newBackground)) {
            valueTextView.setBackground(newBackground);
        }
        // Removes any pending timeout, so calling this from the runnable itself or mid-edit leaves
        // nothing scheduled.
        autoHideIconHandler.removeCallbacks(autoHideApplyIcon);
    }

    /**
     * Display the value modified and animate the text
     * background to show the modification.
     *
     * @param newValue float value on click.
     */
    private void setterClickEvent(float newValue) {
        // The (int) cast drops the fraction and the suffix is not shown while editing, e.g. 20.0
        // displays "20".
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();

        modifyTextViewValue(this.valueTextView, String.valueOf((int) newValue));

        Drawable newBackground = ContextCompat.getDrawable(getContext(), R.drawable.card_bundle_text_view_active);

        if (!this.valueTextView.getBackground().equals(newBackground)) {
            this.valueTextView.setBackground(newBackground);
        }

        featureData.setNumericEditValue(newValue);

        if (applyButton.getVisibility() != View.VISIBLE) {
            applyButton.setVisibility(View.VISIBLE);
        }

        featureData.setIsEditing(true);
        // Remove-then-post keeps a single pending timeout, restarted from zero on every step.
        autoHideIconHandler.removeCallbacks(autoHideApplyIcon);
        autoHideIconHandler.postDelayed(autoHideApplyIcon, DELAY_AUTO_HIDE_ICONS);

        // Automatically dismiss the apply icon when back to base value.
        if (featureData.getValue().equals(String.valueOf((int) newValue))) {
            restoreSetterView();
        }
    }

    /**
     * Called from the Timer thread, so the background change is posted to the main looper.
     */
    private void updateUIAfterLongClick() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                valueTextView.setBackgroundResource(R.drawable.card_bundle_border_top_bottom);
            }
        });
    }

    /**
     * The text update is posted to the main thread, but the edit value is set right away on the
     * calling thread so the next timer tick reads the new number.
     */
    private void updateUIDuringLongClick(float newValue) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                modifyTextViewValue(valueTextView, String.valueOf((int) newValue));
                valueTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.card_bundle_text_view_active));
            }
        });
        getDeviceFeature().setNumericEditValue(newValue);
        autoHideIconHandler.removeCallbacks(autoHideApplyIcon);
        // Each repeated step restarts the auto-hide delay, so a long hold does not revert
        // mid-press.
        autoHideIconHandler.postDelayed(autoHideApplyIcon, DELAY_AUTO_HIDE_ICONS);
    }
}
