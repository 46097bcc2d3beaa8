/*
 * Shows a feature as a button labelled with its current value that opens a list dialog of choices
 * built by AdapterList. For the "arm" feature, tapping an item stores its text as the "mode" edit
 * attribute, notifies the listener and closes the dialog. updateViewDataValue builds the adapter
 * list once, sets the button text and installs a fresh click listener on each call.
 * updateViewConnectionState enables the button and shows or hides the error containers.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.device.AdapterList;

import java.util.HashMap;
import java.util.Map;

public class DialogType extends GenericType {
    private final AppCompatButton dialogButton;
    /**
     * Created lazily on the first data update and then kept, so its initial mode comes from the
     * attributes present at that first call.
     */
    private AdapterList adapterList;

    public DialogType(@NonNull final Context context,
                      @NonNull final View lineLayout,
                      @NonNull final View lineErrorContainer,
                      @Nullable final AdapterBuilder.DeviceFeatureListener listener,
                      @NonNull final View linearLayout) {
        super(context, lineLayout, lineErrorContainer, listener);
        dialogButton = linearLayout.findViewById(R.id.card_item_button_button);
    }

    @Override
    public void updateViewConnectionState(@NonNull final Context context, final FeatureState newFeatureState) {
        // The button only moves from disabled to enabled here; once it is enabled, later states do
        // not disable it again.
        if (!dialogButton.isEnabled()) {
            dialogButton.setEnabled(newFeatureState == FeatureState.CONNECTED);
        }

        modifyFeatureErrorContainerVisibility(newFeatureState);

        // The row-level error container is only hidden here, on CONNECTED; no state shows it from
        // this method.
        if (newFeatureState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(newFeatureState);
        }
        getDeviceFeature().setOldState(newFeatureState);
    }

    @Override
    public void updateViewDataValue() {
        createAdapterList();
        // Add device level listener
        final DialogInterface.OnClickListener finalOnClickListener;

        final BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // The feature name decides which attribute becomes the button text and which handler runs
        // on item selection; any other name gets a null handler.
        switch (featureData.getName()) {
            case "arm":
                // Retrieve the current value
                if (featureData.getAttributes() == null) {
                    finalOnClickListener = null;
                    break;
                }
                // String.valueOf turns a missing "mode" key into the text "null" on the button.
                dialogButton.setText(String.valueOf(featureData.getAttributes().get("mode")));
                // Provide selection dialog of the current feature
                finalOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Map<String, String> stringHashMap = new HashMap<>();
                        // which is the index of the tapped row, and adapterList maps it back to
                        // the item string.
                        stringHashMap.put("mode", adapterList.getItemAt(which));
                        featureData.setEditAttributes(stringHashMap);
                        getDeviceFeatureListener().onDeviceFeatureModified(featureData, null);
                        dialog.dismiss();
                    }
                };
                break;
            case "gps":
                if (featureData.getAttributes() == null) {
                    finalOnClickListener = null;
                    break;
                }
                // The gps feature labels the button with its "angle" attribute instead of a mode.
                dialogButton.setText(String.valueOf(featureData.getAttributes().get("angle")));
                finalOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                break;
            default:
            finalOnClickListener = null;
        }

        // Replaced on every data update, so the dialog always uses the handler chosen by the
        // latest switch above.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.label_select_new_state));
                builder.setAdapter(
                        (ListAdapter) adapterList.getAdapter(),
                        finalOnClickListener);
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Create alert dialog
                final AlertDialog alertDialog = builder.create();

                // The list view exists only after create(), so the divider is styled between
                // create() and show(); it is set to the sea colour at a height of 2 pixels.
                final ListView listView = alertDialog.getListView();
                ColorDrawable sage = new ColorDrawable(GenericType.colorSea);
                listView.setDivider(sage);
                listView.setDividerHeight(2);
                alertDialog.show();
            }
        });
    }

    /**
     * Returns null for a null or empty map or one without "mode"; a "mode" key mapped to null
     * yields the text "null".
     */
    private static String getFeatureMode(final Map<String, String> stringHashMap) {
        if (stringHashMap == null || stringHashMap.isEmpty() || !stringHashMap.containsKey("mode")) {
            return null;
        }
        return String.valueOf(stringHashMap.get("mode"));
    }

    private void createAdapterList() {
        if (adapterList != null) return;
        final BundleData.DeviceData.FeatureData deviceFeature = getDeviceFeature();
        adapterList = new AdapterList(getContext(), deviceFeature.getName(), getFeatureMode(deviceFeature.getAttributes()));
    }

}
