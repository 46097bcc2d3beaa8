/*
 * Shows bundles as a RecyclerView of icon tiles, each with a label and an image loaded through
 * Glide, and opens a shared IconViewDialog with the full card when a tile is tapped. setBundles
 * keeps every bundle in allBundles but lists in activeBundles only those whose properties contain
 * ICON, and activeBundles drives the count, the stable ids and the binding. One dialog fragment is
 * created in the constructor and reused for every tap. The static dialogShown flag blocks further
 * taps until IconViewDialog.onDestroyView clears it. That same callback uses the static
 * stopMicrophone helper to silence microphone features.
 */
package com.pelvalin.integratech.device;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.utility.GlideApp;
import com.pelvalin.integratech.view.bundleview.ViewType;
import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdapterIcon extends RecyclerView.Adapter<AdapterIcon.IconViewHolder> {

    private static final String TAG = AdapterIcon.class.getName();
    private static Drawable errorIcon;
    private ArrayList<BundleData> activeBundles;
    static boolean dialogShown;
    private ArrayList<BundleData> allBundles;
    private FragmentManager fragmentManager;
    private IconViewDialog dialogFragment;

    public AdapterIcon (
            @NonNull Context context,
            AdapterBuilder.DeviceFeatureListener deviceFeatureListener,
            FragmentManager fragmentManager,
            AdapterBuilder.FullScreenVideoListener fullScreenVideoListener,
            AdapterCard.SelectionListener featureListener,
            AdapterCard.BundleStateListener bundleStateListener){

        this.fragmentManager = fragmentManager;
        this.allBundles = new ArrayList<>();
        // Stable ids come from each bundle's getId in getItemId, so RecyclerView can keep a view
        // matched to the same bundle when the list is replaced.
        setHasStableIds(true);
        // Built once and reused for every tapped bundle; the listeners are handed on to the
        // AdapterCard that the dialog builds.
        dialogFragment = IconViewDialog.newInstance(deviceFeatureListener,
                fullScreenVideoListener,
                featureListener,
                bundleStateListener);

        // The drawable is loaded off the main thread into a static field, which onBindViewHolder
        // later uses as the Glide placeholder.
        AsyncTask.execute(() -> errorIcon = (ContextCompat.getDrawable(context, R.drawable.missing_on)));
    }

    /**
     * Walks every feature of every member device, sets the volume of each MICROPHONE feature to 0
     * and reports it to the listener; a bundle whose view type is null is skipped entirely.
     */
    public static void stopMicrophone (BundleData bundleData, AdapterBuilder.DeviceFeatureListener deviceFeatureListener){
        Log.d(TAG, "[stopMicrophone]");
        if(bundleData.getViewType() != null) {
            for (BundleData.DeviceData deviceData : bundleData.getMembersData().values()) {
                for (BundleData.DeviceData.FeatureData featureData : deviceData.getFeaturesData()) {
                    if (featureData.getViewType() == ViewType.MICROPHONE) {
                        featureData.setMicrophoneVolume(0);
                        deviceFeatureListener.onMicrophoneStop(featureData);
                    }
                }
            }
        }
    }

    public void closeDialog(){
        if (dialogFragment != null){
            dialogFragment.closeActiveDialog();
        }
    }

    /**
     * After this, getItemCount returns 0, getBundles returns an empty list and closeDialog does
     * nothing.
     */
    public void destroy() {
        dialogFragment = null;
        fragmentManager = null;
        activeBundles = null;
        allBundles = null;
    }

    @NonNull
    public CopyOnWriteArrayList<BundleData> getBundles (){
        // A new list holding the same BundleData objects, so callers can add or remove entries
        // without touching the adapter's list; it is empty when nothing was set or after destroy.
        CopyOnWriteArrayList<BundleData> deepCopy;
        if(allBundles != null && !allBundles.isEmpty()) {
            deepCopy = new CopyOnWriteArrayList<>(allBundles);
        }else{
            deepCopy = new CopyOnWriteArrayList<>();
        }
        return deepCopy;
    }

    @Override
    public int getItemCount() {
        if(activeBundles == null){
            return 0;
        }else{
            return activeBundles.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Relies on activeBundles being set, which holds whenever getItemCount reports items.
        return this.activeBundles.get(position).getId();
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        // Skips positions beyond the current list, which can happen if the list is replaced
        // between layout and bind.
        if(position >= activeBundles.size()) {
            Log.d(TAG, "onBindViewHolder IconView: position exceeded bundles list size");
            return;
        }

        BundleData bundleData = activeBundles.get(position);

        // When the open dialog shows this same bundle, its card is rebound too, so an update
        // reaches both the tile and the dialog.
        if (dialogFragment != null && dialogFragment.getActiveDialog() != null && dialogFragment.getBundleData().equals(bundleData)) {
            dialogFragment.bindHolder();
        }

        String text = bundleData.getIconViewLabelString();

        // Only sets the text when it differs, which avoids an extra layout pass on every rebind.
        if(!holder.iconViewLabel.getText().equals(text)){
            holder.iconViewLabel.setText(text);
        }
        AdapterIcon adapterIcon = this;
        holder.holder.setOnClickListener(v ->{
            // The flag is static and shared by all tiles, so a quick second tap on any tile is
            // ignored until the dialog is destroyed.
            if(dialogShown){
                return;
            }
            dialogShown = true;
            adapterIcon.dialogFragment.setBundleData(bundleData);
            adapterIcon.dialogFragment.show(adapterIcon.fragmentManager, IconViewDialog.TAG_SHOW);
        });
        // The image is loaded unless the bundle is connected and its path is non-null and contains
        // "_nc". For example, a disconnected bundle always loads its path, while a connected one
        // with "lamp_nc" makes no load call, so the ImageView keeps its current image.
        if(!bundleData.isConnected() || bundleData.getIconViewIconPath() == null || !bundleData.getIconViewIconPath().contains("_nc")) {
            GlideApp.with(holder.holder.getContext())
                    .load(bundleData.getIconViewIconPath())
                    .placeholder(errorIcon)
                    .into(holder.iconViewImage);
        }
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_view, parent, false));
    }

    /**
     * Same as the two-argument form with no callback.
     */
    public void setBundles(ArrayList<BundleData> bundles){
        setBundles(bundles, null);
    }

    /**
     * Rebuilds activeBundles on every call. allBundles is replaced only for a non-empty input, so
     * null or empty input leaves allBundles as it was while activeBundles becomes empty. Example:
     * three bundles, one with ICON, give allBundles size 3, activeBundles size 1 and
     * onFinished(true). No change notification is sent from here.
     */
    public void setBundles(Collection<BundleData> bundleList, AdapterCallback callback) {
        this.activeBundles = new ArrayList<>();
        BundleData bundleData;
        EnumMap<Bundle.PropertyType, Bundle.BundleProperty> bundleProperties;
        if(bundleList != null && !bundleList.isEmpty()){
            allBundles = new ArrayList<>(bundleList);
            for(Iterator<BundleData> iterator = allBundles.iterator(); iterator.hasNext();){
                bundleData = iterator.next();
                bundleProperties = bundleData.getProperties();
                // A bundle is shown as a tile only if its property map exists and has an ICON
                // entry.
                if(bundleProperties != null && !bundleProperties.isEmpty() && bundleProperties.containsKey(Bundle.PropertyType.ICON)) {
                    activeBundles.add(bundleData);
                }
            }
            if(callback != null){
                callback.onFinished(!activeBundles.isEmpty());
            }
        }else if(callback != null){
            callback.onFinished(false);
        }
    }

    /**
     * Looks up the label and image views once at creation. The root view serves as the click
     * target and supplies the Glide context.
     */
    static class IconViewHolder extends RecyclerView.ViewHolder{

        private final TextView iconViewLabel;
        private final ImageView iconViewImage;
        private final View holder;

        IconViewHolder(View holder){
            super(holder);
            this.holder = holder;

            iconViewLabel = this.holder.findViewById(R.id.icon_view_text_view);
            iconViewImage = this.holder.findViewById(R.id.icon_view_image_view);
        }
    }
}
