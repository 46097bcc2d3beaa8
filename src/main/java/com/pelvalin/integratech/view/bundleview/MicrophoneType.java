/*
 * Shows a microphone feature as a play/stop icon, a seek bar from 0 to 100, a numeric volume label
 * and an error button. The volume is stored on the feature data, and the seek bar writes it on
 * every progress change. When the user releases the bar, the label and icon are updated and the
 * listener is told to start, modify or stop. The icon's tag holds a Boolean that is true while the
 * microphone counts as started, and it decides between start and modify. The constructor hides the
 * left container and moves the guideline to the left edge so the controls span the row.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;

public class MicrophoneType extends GenericType implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private final AppCompatSeekBar microphoneBar;
    private final ImageView microphoneErrorButton, microphoneState;
    private final TextView microphoneValue;

    public MicrophoneType(@NonNull final Context context,
                          @NonNull final View mainContainer,
                          @NonNull final View lineErrorContainer,
                          @NonNull final AdapterBuilder.DeviceFeatureListener listener,
                          @NonNull final View linearLayout) {
        super(context, mainContainer, lineErrorContainer, listener);
        microphoneState = linearLayout.findViewById(R.id.card_item_microphone_state);
        microphoneBar = linearLayout.findViewById(R.id.card_item_microphone_slider);
        microphoneValue = linearLayout.findViewById(R.id.card_item_microphone_slider_value);
        microphoneErrorButton = linearLayout.findViewById(R.id.card_item_microphone_error_button);
        microphoneErrorButton.setOnClickListener(this);
        microphoneState.setOnClickListener(this);
        microphoneBar.setOnSeekBarChangeListener(this);
        // The bar range is 0 to 100, and 0 counts as stopped everywhere in this class.
        microphoneBar.setMax(100);
         // Hide the left container
        if (getLeftContainer() != null) getLeftContainer().setVisibility(View.GONE);
        final Guideline guideline = getGuideline();
        if(guideline != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            // A guide percent of 0 puts the guideline at the left edge, giving the controls the
            // room the hidden left container used.
            layoutParams.guidePercent = 0f;
            guideline.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        final BundleData.DeviceData.FeatureData deviceFeature = getDeviceFeature();
        if (v == microphoneErrorButton) {
            // Only flips the feature's flag; updateViewConnectionState reads it later to show or
            // hide this button.
            deviceFeature.setShowErrorLayout(!deviceFeature.isShowErrorLayout());
        } else if (v == microphoneState) {
            // If playing, stop
            final int progress;
            if (microphoneBar.getProgress() > 0) {
                // Pause
                microphoneState.setTag(Boolean.FALSE);
                // setProgress triggers onProgressChanged, which stores volume 0 on the feature
                // before onMicrophoneStop runs.
                microphoneBar.setProgress(0);
                getDeviceFeatureListener().onMicrophoneStop(getDeviceFeature());
                progress = 0;
            } else {
                // Resume or set default value
                progress = 50;
                microphoneState.setTag(Boolean.TRUE);
                microphoneBar.setProgress(progress);
                deviceFeature.setState(FeatureState.CONNECTED);
                deviceFeature.setShowErrorLayout(false);
                getDeviceFeatureListener().onMicrophoneStart(getDeviceFeature());
            }
            microphoneValue.setText(String.valueOf(progress));
            microphoneState.setImageDrawable((progress == 0 ? icSoundOff : icSoundOn));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made in code, such as in onClick and
        // updateViewDataValue, also write the volume.
        if (getDeviceFeature() != null) getDeviceFeature().setMicrophoneVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Modify the voice level
        final BundleData.DeviceData.FeatureData deviceFeature = getDeviceFeature();
        final AdapterBuilder.DeviceFeatureListener deviceFeatureListener = getDeviceFeatureListener();
        if (deviceFeature != null && deviceFeatureListener != null) {
            // The label comes from the stored feature volume, which onProgressChanged has already
            // set to the bar's final position.
            microphoneValue.setText(String.valueOf(deviceFeature.getMicrophoneVolume()));
            if(deviceFeature.getMicrophoneVolume() == 0) {
                microphoneState.setTag(false);
                microphoneState.setImageDrawable(icSoundOff);
                deviceFeatureListener.onMicrophoneStop(deviceFeature);
            } else {
                // Modify the image drawable
                microphoneState.setImageDrawable(icSoundOn);
                // Dragging from 0 to 30 finds the tag false, so it sets the tag and starts; a
                // later drag from 30 to 60 finds it true and calls modify.
                final boolean tag = (boolean) microphoneState.getTag();
                if (tag) {
                    deviceFeatureListener.onMicrophoneModify(deviceFeature);
                } else {
                    microphoneState.setTag(true);
                    deviceFeatureListener.onMicrophoneStart(deviceFeature);
                }
            }
        }
    }

    @Override
    public void updateViewConnectionState(@NonNull final Context context, final FeatureState newFeatureState) {
        final BundleData.DeviceData.FeatureData deviceFeature = getDeviceFeature();
        // Hides the error button when it is visible but the feature's flag is off, and shows it
        // when it is gone and the flag is on.
        if (((microphoneErrorButton.getVisibility() == View.VISIBLE) && !deviceFeature.isShowErrorLayout())) {
            microphoneErrorButton.setVisibility(View.GONE);
        } else if ((microphoneErrorButton.getVisibility() == View.GONE) == deviceFeature.isShowErrorLayout()) {
            microphoneErrorButton.setVisibility(View.VISIBLE);
        }
        if (newFeatureState != FeatureState.CONNECTED) {
            // Any state other than CONNECTED zeroes the stored volume; the bar and icon follow
            // only on the next updateViewDataValue.
            deviceFeature.setMicrophoneVolume(0);
        }
        modifyFeatureErrorContainerVisibility(newFeatureState);
        if (newFeatureState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(newFeatureState);
        }
        getDeviceFeature().setOldState(newFeatureState);
    }

    @Override
    public void updateViewDataValue() {
        final BundleData.DeviceData.FeatureData deviceFeature = getDeviceFeature();
        // The tag is kept in step with the volume so that onStopTrackingTouch chooses correctly
        // between start and modify.
        if (deviceFeature.getMicrophoneVolume() == 0) {
            microphoneState.setTag(false);
            microphoneState.setImageDrawable(icSoundOff);
        } else {
            microphoneState.setTag(true);
            microphoneState.setImageDrawable(icSoundOn);
        }
        // This triggers onProgressChanged, which writes the same volume back to the feature.
        microphoneBar.setProgress(deviceFeature.getMicrophoneVolume());
        microphoneValue.setText(String.valueOf(deviceFeature.getMicrophoneVolume()));
    }
}
