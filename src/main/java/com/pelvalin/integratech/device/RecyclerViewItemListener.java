/*
 * Callback for a click on a list row, passing its view holder and bundle.
 */
package com.pelvalin.integratech.device;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.pelvalin.integratech.data.BundleData;

public interface RecyclerViewItemListener {
    void onClick(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull BundleData item);
}
