/*
 * Ties a 0–100 seek bar to one device feature. Values pushed into the feature move the thumb, and
 * a finished drag reports the new position to the feature listener as a fraction of 100.
 * Connection state enables or disables the bar and updates labels and error containers through
 * inherited helpers. The `connected` flag is shared between the state callback and the delayed
 * re-enable that follows each send.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.SeekBar;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.logger.Log;

/**
 * Provide a specific view to add on elements of type "Bundle"
 * which grouping device's functionalities such as "Camera",
 * "Microphone", "Lighting".
 */
public class SeekBarType extends GenericType implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = SeekBarType.class.getName();
    private final AppCompatSeekBar seekBar;
    /**
     * Cached connection result, read later by the runnable posted in onStopTrackingTouch, so a bar
     * whose feature dropped during the 2000 ms lock stays disabled; starts true until the first
     * state update.
     */
    private boolean connected = true;

    public SeekBarType(@NonNull Context context, @NonNull View parent, @NonNull View container, @Nullable AdapterBuilder.DeviceFeatureListener deviceFeatureListener, @NonNull View childView) {
        super(context, parent, container, deviceFeatureListener);

        seekBar = childView.findViewById(R.id.card_item_seekbar_seekbar);

        // Steps of one over 0..100, so progress maps directly to a percentage that
        // onStopTrackingTouch divides by 100.
        seekBar.incrementProgressBy(1);
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState currentState) {
        // Disable the seek bar when the feature is not CONNECTED.
        connected = currentState == FeatureState.CONNECTED;
        seekBar.setEnabled(connected);

        modifyLabelAndTimestampColor(currentState);

        modifyFeatureErrorContainerVisibility(currentState);

        // The parent-level error container is only updated on CONNECTED; other states leave it as
        // it is.
        if (currentState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(currentState);
        }

        // Recorded only after the view reflects the state, so the stored old state matches what is
        // displayed.
        getDeviceFeature().setOldState(currentState);
    }

    @Override
    public void updateViewDataValue() {
        try {
            // Only whole numbers are accepted: "42" moves the thumb to 42, while "42.5" or "N/A"
            // throws, is logged, and leaves the thumb where it was.
            int value = Integer.parseInt(getDeviceFeature().getValue());

            // Skips setProgress when the thumb already shows the value, avoiding a redundant
            // update.
            if (seekBar.getProgress() != value) {
                seekBar.setProgress(value);
            }
        } catch (NumberFormatException e){
            Log.w(TAG, "[updateViewDataValue] Can not format value for seek bar. " + e);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs when the user releases the thumb, not on every progress change, so one drag sends
        // one value.
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();

        // Marks the feature as being edited before handing it to the listener together with the
        // new numeric value.
        featureData.setIsEditing(true);
        featureData.setNumericEditValue(seekBar.getProgress());
        // The progress is sent as a fraction, e.g. position 75 gives 75 / 100f and the string
        // "0.75".
        getDeviceFeatureListener().onDeviceFeatureModified(featureData, String.valueOf(featureData.getNumericEditValue() / 100f));
        // Blocks a new drag for 2000 ms after a value is sent; the posted runnable then re-enables
        // the bar if the feature is still connected.
        this.seekBar.setEnabled(false);
        this.seekBar.postDelayed(() -> this.seekBar.setEnabled(connected), 2000);
    }
}
