/*
 * Handles the confirm click of a passcode dialog shown for a card feature. It checks the entered
 * text against a length limit taken from resources. On failure it shows an error; otherwise it
 * stores the passcode on the feature and reports the change. The input and error views are looked
 * up once in the constructor, so the dialog's content must be set before this listener is created.
 */
package com.pelvalin.integratech.controller;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterBuilder;

/**
 * Passcode popup fired by Card widget
 */

public class PasscodeDialogListener implements View.OnClickListener {
    private final EditText editText;
    private final TextView errorText;
    private final Dialog dialog;
    private AdapterBuilder.DeviceFeatureListener cardFeatureListener;
    private BundleData.DeviceData.FeatureData featureData;

    public PasscodeDialogListener(Dialog dialog, BundleData.DeviceData.FeatureData featureData,
                                  AdapterBuilder.DeviceFeatureListener cardFeatureListener) {
        this.dialog = dialog;
        this.featureData = featureData;
        this.cardFeatureListener = cardFeatureListener;
        editText = (EditText) dialog.findViewById(R.id.dialog_input_edit_text);
        errorText = (TextView) dialog.findViewById(R.id.dialog_input_error_text);
    }

    @Override
    public void onClick(View view) {
        String text = editText.getText().toString();
        // Read on each click from an integer resource, and lengths up to and including it are
        // accepted. With a limit of 4, "1234" is saved while "12345" shows the error.
        int passcodeThreshold = dialog.getContext().getResources().getInteger(R.integer.limit_passcode_widget);

        if (text.length() > passcodeThreshold) {
            errorText.setText(String.format(
                    dialog.getContext().getString(R.string.warning_passcode_length), passcodeThreshold));
            // The dialog stays open so the user can correct the entry.
            errorText.setVisibility(View.VISIBLE);
        } else {
            featureData.setPasscode(dialog.getContext(), text);
            // Reports the feature to the card listener only after the passcode has been stored on
            // it.
            cardFeatureListener.onDeviceFeatureModified(featureData, null);
            // Clears the field so the dialog starts empty if it is shown again.
            editText.setText("");
            dialog.dismiss();
        }
    }
}
