/*
 * Shows a feature as a single button labelled with its positive value. A tap stamps the feature's
 * timestamp with the current time and reports the feature to the listener with a null command
 * value. This happens only when the feature's name is "trigger" or "reset", and any other name
 * ignores taps. Connection-state updates only change the error containers and store the state as
 * the feature's old state.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;

import java.util.Date;

public class ButtonType extends GenericType implements View.OnClickListener {
    private final AppCompatButton simpleButton;

    public ButtonType(@NonNull Context context, @NonNull View typeItem, @NonNull View featureItem, @NonNull View parentItem, @NonNull AdapterBuilder.DeviceFeatureListener deviceFeatureListener) {
        super(context, typeItem, featureItem, deviceFeatureListener);

        simpleButton = parentItem.findViewById(R.id.card_item_button_button);
        simpleButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        if (view == simpleButton) {
            BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
            boolean featureModified = false;

            // A string switch on a null name throws NullPointerException. Any name other than the
            // two listed leaves featureModified false, so no listener call is made.
            switch (featureData.getName()){
                case "trigger":
                case "reset":
                    featureData.setTimestamp(new Date());
                    featureModified = true;
                    break;

            }

            // The command value is null, and the new timestamp set above is the only change
            // carried by featureData.
            if (featureModified)
                getDeviceFeatureListener().onDeviceFeatureModified(featureData, null);

        }

    }

    @Override
    public void updateViewDataValue() {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // If no feature is bound, the button label is left unchanged.
        if (featureData == null) return;

        Context context = getContext();
        modifyTextViewValue(simpleButton, featureData.getPositiveValue(context));
    }

    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState featureState) {
       // Unlike the other types, the button's enabled state and colours don't depend on the
       // connection state.
       modifyFeatureErrorContainerVisibility(featureState);

        if (featureState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(featureState);
        }
        getDeviceFeature().setOldState(featureState);

    }
}
