/*
 * Manages the panel of selected device features and the actions on it. The selection listener
 * handed out by getSelectionListener adds or removes features in the adapter, applying a
 * per-GUI-element cap. Three buttons then act on the adapter's current selection. Export saves it
 * as a WidgetDescription through WidgetPersistency. Notify creates a virtual node and a REST
 * device notification per feature. History passes the selection to FragmentStateManager. The
 * adapter is the shared state; destroy nulls it, and every path that reads it checks for null
 * first.
 */
package com.pelvalin.integratech.controller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.account.AccountChooser;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.data.VirtualDeviceDefinition;
import com.pelvalin.integratech.device.AdapterCard;
import com.pelvalin.integratech.device.SelectedFeatureAdapter;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.resources.Toast;
import com.pelvalin.virt.VirtualNodeManager;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectedFeatureManager {
    static final String TAG = SelectedFeatureManager.class.getCanonicalName();
    /**
     * Cap per GUI element category, counted by isInAllowedWidgetFeatureRange: with 10 "button"
     * features selected, an eleventh button-type feature is refused.
     */
    private static final int VALUE_MAX_ALLOWED_FEATURE_OCCURRENCE = 10;

    @Nullable
    SelectedFeatureAdapter selectedFeatureAdapter;

    private ConstraintLayout selectedFeatureLayout;
    private NotifyListener notifyListener;
    private StaggeredGridLayoutManager selectedFeatureManager;
    private RecyclerView selectedFeatureView;

    /**
     * Cards receive this through getSelectionListener; destroy sets it to null, so callers
     * fetching it afterwards get null.
     */
    private AdapterCard.SelectionListener selectionListener = new AdapterCard.SelectionListener() {
        @Override
        public void onSelect(@NonNull Context context, BundleData.DeviceData.FeatureData featureData, String span, int selectedLayoutVisibility) {
            Log.i(TAG, "onSelect: " + featureData.getName());

            if (!isFeatureSupportedToExport(featureData.getName())) {
                return;
            }

            if (selectedFeatureAdapter != null) {
                if (isInAllowedWidgetFeatureRange(featureData) || selectedFeatureAdapter.getFeaturesDateObject(featureData) != null) {
                    selectedFeatureAdapter.toggleFeatureState(featureData, span, selectedLayoutVisibility);
                } else {
                    Toast.makeText(context, R.string.label_exported_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.label_exported_failed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSelect(@NonNull Context context, BundleData bundleData) {
            Log.d(TAG, bundleData.getName() + " bundle selected");

            int viewId = 0;
            List<WidgetFeature> widgetFeatures = new ArrayList<>();
            for (BundleData.DeviceData device : bundleData.getMembersData().values()) {
                for (BundleData.DeviceData.FeatureData featureData : device.getFeaturesData()) {
                    final WidgetFeature widgetFeature = new WidgetFeature(++viewId, featureData.getLabel(), device.getJid(), featureData.getName(), featureData.getNamespace(), featureData.getIndex(), featureData.getDevice().getBundle().getName());

                    if (isFeatureSupportedToExport(featureData.getName())) {
                        widgetFeatures.add(widgetFeature);
                    }
                }
            }

            exportWidgetFeatures(context, bundleData.getName(), bundleData.getBundleIconPath(), widgetFeatures);
        }
    };

    /**
     * The grid starts with one column; setSelectedLayoutColumn changes it later. The export button
     * starts visible and the notification button starts hidden (GONE).
     */
    public SelectedFeatureManager(@NonNull ConstraintLayout selectedFeatureLayout, @NonNull RecyclerView selectedFeatures, @NonNull NotifyListener notifyListener, @NonNull SelectedFeatureAdapter.BundleChangeListener bundleChangeListener) {
        this.selectedFeatureLayout = selectedFeatureLayout;
        this.selectedFeatureManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        this.selectedFeatureView = selectedFeatures;
        this.notifyListener = notifyListener;

        // The adapter runs this to pass its changes on through
        // notifyListener.onNotifyItemSetChanged.
        Runnable runnable = new SelectedFeatureRunnable();
        this.selectedFeatureAdapter = new SelectedFeatureAdapter(selectedFeatureLayout, runnable, bundleChangeListener);

        this.selectedFeatureView.setAdapter(selectedFeatureAdapter);
        this.selectedFeatureView.setLayoutManager(selectedFeatureManager);

        Context context = selectedFeatureLayout.getContext();

        final ImageView exportButton = selectedFeatureLayout.findViewById(R.id.home_fragment_selected_feature_export);
        exportButton.setVisibility(View.VISIBLE);

        final ImageView notifyButton = selectedFeatureLayout.findViewById(R.id.home_fragment_selected_feature_notification);
        notifyButton.setVisibility(View.GONE);
        // Chain per selected feature: fetch notification definitions, create a virtual node
        // instance, register a REST device notification for it, then store the returned token on
        // the node as http_headers. Each step starts only from the previous step's success
        // callback.
        notifyButton.setOnClickListener(v -> {
            final VirtualNodeManager virtualNodeManager = new VirtualNodeManager();

            RESTClient.getInstance().getDeviceNotificationDefinitions(new RESTClient.VirtualDeviceDefinitionReceiver() {
                @Override
                public void onError(int code, @Nullable String message) {
                    Log.e(TAG, "[onError] message: " + message);
                }

                @Override
                public void onVirtualDeviceDefinition(VirtualDeviceDefinition virtualDeviceDefinitionData) {
                    // The fields are read once into locals because destroy can null them while the
                    // request is in flight.
                    final SelectedFeatureAdapter adapter = selectedFeatureAdapter;
                    final NotifyListener listener = notifyListener;
                    if (adapter == null || listener == null) {
                        return;
                    }

                    for (SelectedFeatureAdapter.FeatureItem featureItem : adapter.getFeatures()) {
                        BundleData.DeviceData.FeatureData featureData = featureItem.getFeatureData();
                        BundleData.DeviceData deviceData = featureData.getDevice();

                        ArrayList<VirtualDeviceDefinition.VirtualDeviceDefinitionData> definitionDataArrayList = virtualDeviceDefinitionData.getVirtualDeviceDefinitionData();
                        // Returning here leaves the whole callback, so the selection is not
                        // cleared at the end either.
                        if (definitionDataArrayList == null || definitionDataArrayList.size() == 0) {
                            Log.w(TAG, "[onVirtualDeviceDefinition] definitionDataArrayList is null");
                            return;
                        }

                        AccountChooser accountChooser = new AccountChooser();
                        Account account = accountChooser.getLoggedInAccount(context);

                        // Body the node sends on notification; a JSONException is only logged, so
                        // the body can be missing keys.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("view_id", listener.getViewId());
                            jsonObject.put("feature_label", featureData.getLabel());
                        } catch (JSONException e) {
                            Log.e(TAG, "[onVirtualDeviceDefinition] " + e);
                        }

                        // Only the first definition is used, for every feature.
                        VirtualDeviceDefinition.VirtualDeviceDefinitionData definitionData = definitionDataArrayList.get(0);

                        ArrayList<Argument> arguments = new ArrayList<>();

                        arguments.add(new Argument("device_feature", featureData.getName()));
                        arguments.add(new Argument("device_jid", deviceData.getJid()));
                        arguments.add(new Argument("http_method", "POST"));
                        arguments.add(new Argument("http_data", jsonObject.toString()));
                        // The URL is built from the account's "key_protocol" user data, "://", the
                        // part of the account name after "@", and the notify path. Without a
                        // logged-in account the argument value is null.
                        arguments.add(new Argument("http_url", account != null ? AccountManager.get(context).getUserData(account, "key_protocol") + "://" + account.name.split("@")[1] + "/rest/device_notifications/notify" : null));

                        // The instance address id@serviceName is used both for the REST
                        // registration and for the later argument change.
                        virtualNodeManager.createInstance(definitionData.getJid(), arguments, new VirtualNodeManager.AddListener() {
                            @Override
                            public void onAdded(String id, String serviceName) {
                                RESTClient restClient = RESTClient.getInstance();
                                // Registration uses the PUSH channel only and keys the feature as
                                // namespace:name.
                                restClient.createDeviceNotificationInstance(id + "@" + serviceName, definitionData.getName(),
                                        Collections.singletonList(NotificationData.NotificationChannel.PUSH), deviceData.getId(), featureData.getNamespace() + ":" + featureData.getName(), new RESTClient.DeviceNotificationReceiver() {
                                            @Override
                                            public void onDeviceNotificationAdded(String token, int status) {
                                                // The token from the server is stored as an
                                                // http_headers argument, so the node's POST carries
                                                // it.
                                                JSONObject headers = new JSONObject();
                                                try {
                                                    headers.put("token", token);
                                                } catch (JSONException e) {
                                                    Log.w(TAG, "[onDeviceNotificationAdded]" + e);
                                                }

                                                virtualNodeManager.changeArguments(id + "@" + serviceName, Collections.singletonList(new Argument("http_headers", headers.toString())), new VirtualNodeManager.OperationListener() {
                                                    @Override
                                                    public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                                                        for (com.pelvalin.protocol.error.Error error : errors) {
                                                            Log.e(TAG, "[changeArguments - onError] " + error);
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        Log.d(TAG, "[changeArguments - onSuccess]");
                                                    }
                                                });

                                                // Posting to the view runs the toast on the UI
                                                // thread, since this callback may arrive on another
                                                // thread.
                                                selectedFeatureView.post(() -> Toast.makeText(context, context.getString(R.string.label_notification_for) + deviceData.getName() + "/" + featureData.getLabel(), Toast.LENGTH_SHORT).show());
                                            }

                                            @Override
                                            public void onError(int code, @Nullable String message) {
                                                Log.e(TAG, "[onError] Code: " + code + "\nMessage: " + message);
                                            }
                                        });
                            }

                            @Override
                            public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                                for (com.pelvalin.protocol.error.Error error : errors) {
                                    Log.e(TAG, "[onError] " + error);
                                }
                            }
                        });
                    }

                    // Clearing runs as soon as the loop has started the requests, not when they
                    // finish; each request already holds its own featureData and deviceData.
                    selectedFeatureView.post(() -> clearSelectedFeatures());
                }
            });
        });

        final ImageView historyButton = selectedFeatureLayout.findViewById(R.id.home_fragment_selected_feature_history);
        // Features are numbered from 1 in selection order, and unsupported ones still use up a
        // number. The widget name and icon come from the first selected item. The selection is
        // cleared even when exportWidgetFeatures returns early.
        exportButton.setOnClickListener(v -> {
            List<WidgetFeature> widgetFeatures = new ArrayList<>();
            List<SelectedFeatureAdapter.FeatureItem> features = selectedFeatureAdapter != null ? selectedFeatureAdapter.getFeatures() : Collections.emptyList();

            int index = 0;
            for (SelectedFeatureAdapter.FeatureItem featureItem : features) {
                final BundleData.DeviceData.FeatureData featureData = featureItem.getFeatureData();

                final WidgetFeature widgetFeature = new WidgetFeature(++index, featureData.getLabel(), featureData.getDevice().getJid(), featureData.getName(), featureData.getNamespace(), featureData.getIndex(), featureData.getDevice().getBundle().getName());

                if (isFeatureSupportedToExport(widgetFeature.getFeature())) {
                    widgetFeatures.add(widgetFeature);
                }
            }

            String widgetName = features.get(0).getBundleTitle();
            exportWidgetFeatures(v.getContext(), widgetName, features.get(0).getFeatureData().getDevice().getBundle().getBundleIconPath(), widgetFeatures);
            clearSelectedFeatures();
        });

        // The current selection becomes the state argument of HISTORY before the listener is told
        // to switch views.
        historyButton.setOnClickListener(itemView -> {
            List<SelectedFeatureAdapter.FeatureItem> features = selectedFeatureAdapter != null ? selectedFeatureAdapter.getFeatures() : Collections.emptyList();
            FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.HISTORY, features);
            SelectedFeatureManager.this.notifyListener.onHistoryButtonClicked();
        });
    }

    /**
     * Does nothing after destroy, so the listener is not notified then.
     */
    public void clearSelectedFeatures() {
        if (selectedFeatureAdapter != null) {
            selectedFeatureAdapter.clear();
            notifyListener.onSelectedFeaturesCleared();
        }
    }

    /**
     * After this, clearSelectedFeatures, SelectedFeatureRunnable and the notification callback all
     * return early because the adapter is null.
     */
    public void destroy() {
        selectedFeatureAdapter = null;
        selectedFeatureManager = null;
        notifyListener = null;
        selectionListener = null;
    }

    @Nullable
    public ArrayList<SelectedFeatureAdapter.FeatureItem> getSelectedFeatures() {
        // Null only after destroy.
        return selectedFeatureAdapter != null ? selectedFeatureAdapter.getFeatures() : null;
    }

    public int getSelectedLayoutVisibility() {
        return selectedFeatureLayout.getVisibility();
    }

    public AdapterCard.SelectionListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * requestLayout is needed so the RecyclerView reflows items into the new column count.
     */
    public void setSelectedLayoutColumn(int span) {
        selectedFeatureManager.setSpanCount(span);
        selectedFeatureManager.requestLayout();
    }

    /**
     * Maps a feature name to the GUI element that shows it; any unlisted name becomes "label". The
     * result only serves to count features against the cap.
     */
    private static String getGUIElementUsed(String feature) {
        String guiElement = "label";
        switch (feature) {
            case "open-close":
            case "switch":
            case "enable":
                guiElement = "button";
                break;
            case "fan":
            case "dim-step":
            case "demand-dim":
            case "demand-temperature":
                guiElement = "setter";
                break;
            case "trigger":
            case "reset":
                guiElement = "trigger";
                break;
            case "gps":
            case "arm":
                guiElement = "dialog";
                break;
            default:
                break;
        }

        return guiElement;
    }

    /**
     * Nothing is saved and no toast is shown when the list is empty or no account is logged in.
     * The description is saved twice. First it is saved right away with its features and view ids
     * from BuildManager. It is saved again when Glide has loaded the icon, after it is attached to
     * WidgetPersistency. Both saves use the same object, so the second save also carries the
     * features.
     */
    private void exportWidgetFeatures(@NonNull Context context, String bundleName, String bundleIconPath, List<WidgetFeature> widgetFeatures) {
        // If widget is empty don't build
        if (widgetFeatures.isEmpty()) {
            Log.w(TAG, "[exportWidgetFeatures] Widget is empty!");
            return;
        }

        AccountChooser accountChooser = new AccountChooser();
        Account account = accountChooser.getLoggedInAccount(context);
        if (account == null) {
            return;
        }

        final WidgetDescription widgetDescription = new WidgetDescription(0, account.name, bundleName, bundleIconPath);

        Glide.with(context).asBitmap().load(widgetDescription.getIconPath()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                widgetDescription.setIcon(resource);
                WidgetPersistency.attach(widgetDescription);
                WidgetPersistency.saveWidgetDescription(widgetDescription);
            }
        });

        widgetDescription.addFeatures(widgetFeatures);
        // Get the main view ids and save the widget description
        WidgetPersistency.saveWidgetDescription(BuildManager.getInstance().buildWidgetViewIds(widgetDescription));
        Toast.makeText(context, bundleName + "\n" + context.getString(R.string.label_exported), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only "camera" and "microphone" are rejected; every other name, including unknown ones,
     * passes.
     */
    private boolean isFeatureSupportedToExport(String featureName) {
        boolean isSupported = true;
        switch (featureName) {
            case "camera":
            case "microphone":
                isSupported = false;
                break;
            default:
                break;
        }
        return isSupported;
    }

    /**
     * Counts selected features in the candidate's GUI category. For "dim-step" with 9 setters
     * selected the count is 9, so it is allowed; with 10 it is refused. A null adapter gives a
     * count of 0, which allows it.
     */
    private boolean isInAllowedWidgetFeatureRange(BundleData.DeviceData.FeatureData featureData) {
        int counter = 0;

        String guiElementUsed = getGUIElementUsed(featureData.getName());
        if (selectedFeatureAdapter != null) {
            for (SelectedFeatureAdapter.FeatureItem feature : selectedFeatureAdapter.getFeatures()) {
                if (guiElementUsed.equals(getGUIElementUsed(feature.getFeatureData().getName()))) {
                    counter++;
                }
            }
        }

        return counter < VALUE_MAX_ALLOWED_FEATURE_OCCURRENCE;
    }

    /**
     * Skips while the RecyclerView is computing a layout, because RecyclerView throws
     * IllegalStateException if notified then. It also skips after destroy.
     */
    private class SelectedFeatureRunnable implements Runnable {
        @Override
        public void run() {
            if (selectedFeatureView.isComputingLayout() || selectedFeatureAdapter == null) {
                return;
            }

            notifyListener.onNotifyItemSetChanged(selectedFeatureAdapter);
        }
    }
}
