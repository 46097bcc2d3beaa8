package com.pelvalin.integratech.controller;

import com.pelvalin.integratech.device.SelectedFeatureAdapter;

/**
 * Listener for adding feature item callback
 */

public interface NotifyListener {
    /**
     * Gets the view id
     *
     * @return Integer
     */
    int getViewId();

    /**
     * Set callback to selected feature item
     *
     * @param adapter The selected feature item adapter
     */
    void onNotifyItemSetChanged(SelectedFeatureAdapter adapter);

    /**
     * Callback when the selected feature items are cleared
     */
    void onSelectedFeaturesCleared();

    /**
     * Called when the history button is clicked. Unlike onNotifyItemSetChanged, it takes no
     * arguments.
     */
    void onHistoryButtonClicked();
}
