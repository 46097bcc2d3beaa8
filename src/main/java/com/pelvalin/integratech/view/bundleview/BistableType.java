/*
 * Shows a two-state feature as a pair of buttons, one for the positive value and one for the
 * negative. Tapping the side the feature does not currently hold asks the device feature listener
 * to apply that side's command value, and tapping the side already held sends nothing.
 * updateViewDataValue styles the held side as pressed (bold, "on" background, disabled) and the
 * other side as selectable. updateViewConnectionState enables both buttons only when CONNECTED,
 * restyles them for INIT and FAILED, and then records the state as the feature's old state.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;

import java.util.Locale;

public class BistableType extends GenericType implements View.OnClickListener {
    private final AppCompatButton positiveButton;
    private final AppCompatButton negativeButton;

    /**
     * Each drawable is loaded once in the constructor and reused, so the equals checks in
     * updateViewDataValue compare against the same instances that were set earlier. Drawable keeps
     * Object identity equality, so a background set here matches on the next refresh.
     */
    private final Drawable drawableButtonOn;
    private final Drawable drawableButtonSelector;
    private final Drawable buttonRedOff;
    private final Drawable buttonInit;

    public BistableType(@NonNull Context context, @NonNull View typeItem, @NonNull View featureItem, @NonNull View parentItem, @NonNull AdapterBuilder.DeviceFeatureListener deviceFeatureListener) {
        super(context, typeItem, featureItem, deviceFeatureListener);
        // Both buttons are looked up in parentItem, not in typeItem or featureItem. If the layout
        // lacks either id, findViewById returns null and setOnClickListener throws
        // NullPointerException.
        positiveButton = parentItem.findViewById(R.id.card_item_bistable_button_positive);
        negativeButton = parentItem.findViewById(R.id.card_item_bistable_button_negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        drawableButtonOn = ContextCompat.getDrawable(context, R.drawable.card_bundle_button_on);
        drawableButtonSelector = ContextCompat.getDrawable(context, R.drawable.card_bundle_button_selector);

        buttonRedOff = ContextCompat.getDrawable(getContext(), R.drawable.widget_button_red_off);
        buttonInit = ContextCompat.getDrawable(getContext(), R.drawable.widget_button_init);


    }

    @Override
    public void onClick(View view) {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();

        if (view.equals(positiveButton)) {
            // Only a transition is sent. For example, if the value is negative, a tap on the
            // positive button sends getPositiveCommandValue, while a second tap on the same button
            // sends nothing once the value is positive.
            if (!featureData.isValuePositive())
                getDeviceFeatureListener().onDeviceFeatureModified(featureData, featureData.getPositiveCommandValue(getContext()));

        } else if (view.equals(negativeButton)){
            if (featureData.isValuePositive())
                getDeviceFeatureListener().onDeviceFeatureModified(featureData, featureData.getNegativeCommandValue(getContext()));

        }

    }


    @Override
    public void updateViewDataValue() {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        Context context = getContext();

        // Labels are read again and uppercased with the default locale on every refresh, so a
        // changed positive or negative text shows up on the next update.
        modifyTextViewValue(positiveButton, featureData.getPositiveValue(context).toUpperCase(Locale.getDefault()));
        modifyTextViewValue(negativeButton, featureData.getNegativeValue(context).toUpperCase(Locale.getDefault()));

        if (featureData.isValuePositive()) {
            // The background is replaced only when it differs from the shared "on" drawable, so
            // repeated refreshes don't keep resetting it.
            if (!positiveButton.getBackground().equals(drawableButtonOn))
                positiveButton.setBackground(drawableButtonOn);
            positiveButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // The held side is disabled so it cannot be tapped again, which matches the
            // isValuePositive check in onClick.
            positiveButton.setEnabled(false);

            if (positiveButton.getCurrentTextColor() != colorInk)
                positiveButton.setTextColor(colorInk);


            if (!negativeButton.getBackground().equals(drawableButtonSelector))
                negativeButton.setBackground(drawableButtonSelector);
            negativeButton.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            negativeButton.setEnabled(true);

            if (negativeButton.getCurrentTextColor() !=  colorInk50)
                negativeButton.setTextColor( colorInk50);

        } else {
            // This mirrors the positive branch: the negative side is held, so the positive button
            // becomes the selectable one with the faded ink colour.
            if (!positiveButton.getBackground().equals(drawableButtonSelector))
                positiveButton.setBackground(drawableButtonSelector);
            positiveButton.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            positiveButton.setEnabled(true);

            if (positiveButton.getCurrentTextColor() !=  colorInk50)
                positiveButton.setTextColor( colorInk50);


            if (!negativeButton.getBackground().equals(drawableButtonOn))
                negativeButton.setBackground(drawableButtonOn);
            negativeButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            negativeButton.setEnabled(false);

            if (negativeButton.getCurrentTextColor() !=  colorInk)
                negativeButton.setTextColor( colorInk);

        }

    }

    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState featureState) {
        // Enabling runs first, so a non-CONNECTED state leaves both buttons disabled before any
        // restyling happens.
        changeButtonsState(featureState);

        // Only INIT and FAILED restyle here. Any other state keeps the styling that
        // updateViewDataValue set last.
        switch (featureState) {
            case INIT:
                // Both buttons are given the same drawable instance for this state.
                positiveButton.setBackgroundDrawable(buttonInit);
                positiveButton.setTextColor(colorInk25);
                positiveButton.setTypeface(null, Typeface.NORMAL);

                negativeButton.setBackgroundDrawable(buttonInit);
                negativeButton.setTextColor(colorInk25);
                negativeButton.setTypeface(null, Typeface.NORMAL);

                break;

            case FAILED:
                positiveButton.setBackgroundDrawable(buttonRedOff);
                positiveButton.setTextColor(colorRed);
                positiveButton.setTypeface(null, Typeface.NORMAL);

                negativeButton.setBackgroundDrawable(buttonRedOff);
                negativeButton.setTextColor(colorRed);
                negativeButton.setTypeface(null, Typeface.NORMAL);

                break;

        }

        modifyLabelAndTimestampColor (featureState);
        modifyFeatureErrorContainerVisibility(featureState);

        // The parent error container is changed only on CONNECTED. Other states leave it as it
        // was.
        if (featureState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(featureState);
        }
        // The state is stored as the old state only after the views reflect it.
        getDeviceFeature().setOldState(featureState);

    }

    private void changeButtonsState(FeatureState featureState) {
        // Only CONNECTED counts as usable, so INIT, FAILED and every other state disable both
        // buttons.
        boolean state = featureState == FeatureState.CONNECTED;
        if (positiveButton.isEnabled() != state)
            positiveButton.setEnabled(state);

        if (negativeButton.isEnabled() != state)
            negativeButton.setEnabled(state);

    }
}
