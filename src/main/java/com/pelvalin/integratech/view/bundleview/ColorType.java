/*
 * Shows a feature's colour as the background of a button and lets the user pick a new one in a
 * colour picker dialog. updateViewDataValue turns the feature's hue, saturation and value
 * attributes into an ARGB colour and keeps it in parsedColor. onClick passes that colour to the
 * picker as its starting colour. Pressing OK converts the picked colour back into the three
 * attribute strings, stores them as edit attributes and notifies the listener. The picker view is
 * one static instance shared by every ColorType, rebuilt only when the context or screen
 * orientation changes.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.logger.Log;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.Map;
import java.util.TreeMap;

public class ColorType extends GenericType implements View.OnClickListener {
    private final AppCompatButton simpleButton;
    /**
     * Reused buffer for parsing; index 0 holds hue in degrees (0 to 360), indexes 1 and 2 hold
     * saturation and value as fractions.
     */
    private final float hsv[] = new float[3];
    /**
     * Last successfully parsed colour; a failed parse leaves the previous value in place, and it
     * starts as 0.
     */
    private final int[] parsedColor = new int[1];
    /**
     * Shared by all instances; its tag holds the orientation it was built for, which decides
     * reuse.
     */
    private static ColorPickerView picker;
    // TAGs
    private static final String TAG = ColorType.class.getCanonicalName();

    public ColorType(@NonNull final Context context,
                     @NonNull final View lineLayout,
                     @NonNull final View lineErrorContainer,
                     @Nullable final AdapterBuilder.DeviceFeatureListener listener,
                     @NonNull final View linearLayout) {
        super(context, lineLayout, lineErrorContainer, listener);
        simpleButton = linearLayout.findViewById(R.id.card_item_color_button);
        simpleButton.setOnClickListener(this);
    }

    /**
     * Prepare color picker dialog builder.
     * The picker view is reused while the screen orientation stays the same.
     */
    private static void prepareColorPickerDialogBuilder(Context context,
                                                        int selected,
                                                        AlertDialog.Builder builder,
                                                        AdapterBuilder.DeviceFeatureListener listener,
                                                        BundleData.DeviceData.FeatureData data) {
        // A reused picker is still attached to the previous dialog's layout, so it is detached in
        // the else branch, because a view can have only one parent.
        if (picker == null || picker.getContext() != context
                || (Integer) picker.getTag() != context.getResources().getConfiguration().orientation) {
            picker = new ColorPickerView(context);
            picker.setTag(context.getResources().getConfiguration().orientation);
            picker.showAlpha(false);
            picker.showHex(true);
            ((EditText) picker.findViewById(R.id.hexEdit)).setInputType(64);
            ((EditText) picker.findViewById(R.id.hexEdit)).setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimary));
        } else ((ViewGroup) picker.getParent()).removeView(picker);

        builder.setTitle(null)
                .setView(picker);

        // Both the current and the original colour start at the row's colour, so the picker shows
        // no change until the user moves it.
        picker.setColor(selected);
        picker.setOriginalColor(selected);

        // OK
        builder.setPositiveButton(android.R.string.ok, (di, which) -> {
            final float[] newColorHSV = new float[3];
            // colorToHSV gives hue in degrees, and dividing by 360 stores it as a fraction (for
            // example 180 becomes "0.5"); saturation and value are already in 0 to 1.
            Color.colorToHSV(picker.getColor(), newColorHSV);

            // Save the new color
            final Map<String, String> stringHashMap = new TreeMap<>();
            stringHashMap.put("hue", String.valueOf(newColorHSV[0] / 360f));
            stringHashMap.put("saturation", String.valueOf(newColorHSV[1]));
            stringHashMap.put("value", String.valueOf(newColorHSV[2]));
            data.setEditAttributes(stringHashMap);

            // Notify
            if (listener != null) listener.onDeviceFeatureModified(data, null);
        });

        // Cancel
        builder.setNeutralButton(android.R.string.cancel, (di, which) -> di.dismiss());
    }

    @Override
    public void onClick(View v) {
        if (v == simpleButton) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.main_alert_dialog_no_background_no_title);
            prepareColorPickerDialogBuilder(getContext(), parsedColor[0],
                    builder, getDeviceFeatureListener(), getDeviceFeature());
            final AlertDialog dialog = builder.create();
            final Window window = dialog.getWindow();
            if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.show();
        }
    }

    @Override
    public void updateViewConnectionState(@NonNull final Context context, final FeatureState newFeatureState) {
        // Only CONNECTED reaches the error container helper, which then hides it; other states
        // leave its visibility unchanged.
        modifyLabelAndTimestampColor(newFeatureState);
        if (newFeatureState == FeatureState.CONNECTED) {
            modifyFeatureErrorContainerVisibility(newFeatureState);
        }
        getDeviceFeature().setOldState(newFeatureState);
    }

    @Override
    public void updateViewDataValue() {
        final BundleData.DeviceData.FeatureData data = getDeviceFeature();
        try {
            // The stored hue is a fraction scaled back to degrees, so "0.25" becomes 90. A missing
            // key becomes the text "null", which fails to parse and lands in the catch.
            hsv[0] = Float.parseFloat(String.valueOf(data.getAttributes().get("hue"))) * 360f;
            hsv[1] = Float.parseFloat(String.valueOf(data.getAttributes().get("saturation")));
            hsv[2] = Float.parseFloat(String.valueOf(data.getAttributes().get("value")));

            parsedColor[0] = Color.HSVToColor(hsv);
            simpleButton.setBackgroundColor(parsedColor[0]);
        } catch (NumberFormatException e) {
            // On a parse failure the button, parsedColor and picker keep their previous colour.
            Log.w(TAG, "[createItemColor] " + e.getMessage());
            return;
        }

        // The picker is static; its original color is set again for the clicked row when it opens.
        if (picker != null) picker.setOriginalColor(parsedColor[0]);
    }
}
