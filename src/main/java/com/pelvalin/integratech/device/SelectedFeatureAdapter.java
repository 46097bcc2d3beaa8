/*
 * Shows the features selected for export as rows with remove buttons, and keeps each FeatureData's
 * export flag in step with whether it is listed. toggleFeatureState adds a feature or removes it,
 * and a row's remove button removes one. Both end by calling the BundleChangeListener with a card
 * position, running the selectedFeatureNotification runnable and redrawing the whole list. The
 * selection panel view is made visible when a feature is added, and hidden when the list empties
 * or is cleared.
 */
package com.pelvalin.integratech.device;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.BundleData.DeviceData;
import com.pelvalin.integratech.data.BundleData.DeviceData.FeatureData;

import java.util.ArrayList;

public class SelectedFeatureAdapter extends RecyclerView.Adapter<SelectedFeatureAdapter.ViewHolder> {

    /**
     * Selected items in insertion order. clear and toggleFeatureState also use this list as a
     * lock.
     */
    private final ArrayList<FeatureItem> featuresData = new ArrayList<>();
    private final View selectionFragment;
    private final Runnable selectedFeatureNotification;
    private final BundleChangeListener bundleChangeListener;

    public SelectedFeatureAdapter(View selectionFragment, Runnable selectedFeatureNotification, BundleChangeListener bundleChangeListener) {
        this.selectionFragment = selectionFragment;
        this.selectedFeatureNotification = selectedFeatureNotification;
        this.bundleChangeListener = bundleChangeListener;
    }


    /**
     * Hides the panel and clears the export flag of every listed feature before emptying the list.
     * No BundleChangeListener call is made here, so cards are not told to redraw.
     */
    public synchronized void clear() {
        selectionFragment.setVisibility(View.GONE);
        synchronized (featuresData) {
            for (FeatureItem item : featuresData) {
                FeatureData fd = item.getFeatureData();
                fd.setSelectedForExport(false);
            }
            featuresData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<FeatureItem> getFeatures() {
        return featuresData;
    }

    /**
     * Returns null for an empty list or when no item matches. An item matches only when its
     * bundle, device and feature are all equal to those of featureData.
     */
    public FeatureItem getFeaturesDateObject(FeatureData featureData) {
        if (featuresData.isEmpty()) {
            return null;
        }
        //Match the item by its bundle, device and feature
        DeviceData featureDevice = featureData.getDevice();
        BundleData bundleData = featureDevice.getBundle();
        for (FeatureItem item : featuresData) {
            FeatureData data = item.getFeatureData();
            DeviceData deviceData = data.getDevice();
            BundleData bundle = deviceData.getBundle();
            if (bundle.equals(bundleData) && deviceData.equals(featureDevice) && data.equals(featureData)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return featuresData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses each item's hashCode as its view type, and FeatureItem does not override hashCode.
        // onCreateViewHolder ignores the type and always inflates the same layout.
        return featuresData.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.title.setText(featuresData.get(position).getBundleTitle());
        holder.secondaryTitle.setText(featuresData.get(position).getFeatureData().getLabel());
        // The position is read at click time, because the one passed to onBindViewHolder can be
        // stale after changes. NO_POSITION means the row is no longer in the list, so the click is
        // ignored.
        holder.remove.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            FeatureData fd = featuresData.get(pos).getFeatureData();
            //Clear the export selection
            fd.setSelectedForExport(false);
            // Notifies the card at the position saved in the item when it was selected.
            bundleChangeListener.onBundleChanged(featuresData.get(pos).getPosition());
            removeFeatureItem(featuresData.get(pos));
            selectedFeatureNotification.run();
            notifyDataSetChanged();
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_selected_box, parent, false));
    }

    /**
     * Handles adding or removing a feature from the selected Card List
     * This will Update the card list and change it's appropriate views
     */
    public synchronized void toggleFeatureState(FeatureData featureData, String title, int position) {
        // A null feature or an empty title is ignored, with no notification.
        if (featureData == null || TextUtils.isEmpty(title)) {
            return;
        }

        synchronized (featuresData) {
            // Acts as a toggle. Example: the first call for a feature adds it and shows the panel.
            // A second call for the same feature finds it and removes it, hiding the panel if the
            // list is now empty.
            FeatureItem featureItem = getFeaturesDateObject(featureData);
            if (featureItem != null) {//In List
                //Remove it
                removeFeatureItem(featureItem);
            } else {//It is not in the list
                //Update the list appropriately
                if (selectionFragment.getVisibility() != View.VISIBLE) {
                    selectionFragment.setVisibility(View.VISIBLE);
                }
                //Add it to the list
                addFeature(featureData, title, position);

            }
        }

        // The caller's position is used here on both add and remove.
        bundleChangeListener.onBundleChanged(position);
        selectedFeatureNotification.run();
        notifyDataSetChanged();
    }


    /**
     * Adding an item sets the feature's export flag, so flag and list stay in step.
     */
    private synchronized void addFeature(FeatureData fd, String title, int position) {
        FeatureItem featureItem = new FeatureItem(title, fd, position);
        fd.setSelectedForExport(true);
        featuresData.add(featureItem);
    }

    /**
     * FeatureItem does not override equals, so removal matches by identity. Callers pass the
     * instance taken from the list.
     */
    private synchronized void removeFeatureItem(FeatureItem featureItem) {
        featuresData.remove(featureItem);
        FeatureData fd = featureItem.getFeatureData();
        fd.setSelectedForExport(false);
        //Check if it is empty
        if (featuresData.isEmpty()) {
            //It is so update the selection view
            selectionFragment.setVisibility(View.GONE);
        }
    }

    /**
     * The view holder for each cell
     */


    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView secondaryTitle;
        private final ImageView remove;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.feature_selected_box_title);
            secondaryTitle = itemView.findViewById(R.id.feature_selected_box_title_secondary);
            remove = itemView.findViewById(R.id.feature_selected_box_remove);
        }
    }


    /**
     * Called by this adapter and by Manager with a card position whenever a card's features or
     * export state change.
     */
    public interface BundleChangeListener {
        /**
         * This notifies each parent item to update it's layout with the new export state
         */
        void onBundleChanged(int position);
    }

    /**
     * Pairs a selected feature with its card title and the card position saved at selection time.
     * The position changes only through setPosition.
     */
    public static class FeatureItem {

        private final String bundleTitle;
        private FeatureData featureData;
        private int position;

        FeatureItem(String title, FeatureData fd, int pos) {
            bundleTitle = title;
            featureData = fd;
            this.position = pos;
        }

        public String getBundleTitle() {
            return bundleTitle;
        }

        public FeatureData getFeatureData() {
            return featureData;
        }

        public int getPosition() {
            return position;
        }

        public void setFeatureData(FeatureData featureData) {
            this.featureData = featureData;
        }

        /**
         * The short argument widens to the int field.
         */
        public void setPosition(short position) {
            this.position = position;
        }
    }

}
