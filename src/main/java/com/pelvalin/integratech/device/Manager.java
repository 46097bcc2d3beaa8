/*
 * Connects the device features shown on bundle cards to the device service, the media streams and
 * the server. Features are subscribed to or polled through the DeviceManager singleton. Audio and
 * video are started and stopped through MediaCenter, and auto-start changes go to the server
 * through RESTClient. Unsubscribing is deferred: features are collected in a sorted set, and a
 * runnable posted on the UI handler drains that set after a delay unless subscribeBundleDevices
 * takes them back first. Changes to a feature's state end with a BundleChangeListener call
 * carrying the bundle's adapter position, so the matching card redraws.
 */
package com.pelvalin.integratech.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.BundleData.DeviceData;
import com.pelvalin.integratech.data.BundleData.DeviceData.FeatureData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.SelectedFeatureAdapter.BundleChangeListener;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.rest.Bundle.BundleProperty;
import com.pelvalin.integratech.rest.Bundle.PropertyType;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.mediautils.MediaCenter;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.view.CameraPreview;
import com.pelvalin.view.CameraView;
import com.pelvalin.xmppservice.DeviceErrorType;
import com.pelvalin.xmppservice.DeviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.pelvalin.integratech.data.FeatureState.CONNECTED;

public class Manager implements AdapterCard.BundleStateListener, AdapterBuilder.DeviceFeatureListener {

    final static String TAG = Manager.class.getName();
    /**
     * Upper bound on video start retries after an error, counted in videoRetryCount, which every
     * video feature of this Manager shares. Example: with 3, failures one to three each repost
     * onVideoStart as the count goes 0 to 3. The fourth failure finds 3 < 3 false and shows the
     * error state.
     */
    private static final int VALUE_MONITORING_RESTART_NUMBER = 3;
    /**
     * Delay in milliseconds, the unit postDelayed takes.
     */
    private static final int VALUE_FEATURE_UNSUBSCRIBE_TIME_DELAY = 300000;  // Unsubscribe timer is 5 minutes
    /**
     * Features waiting for the deferred unsubscribe. The comparator set in the constructor keys
     * them by jid, then name, then namespace, so adding the same feature twice keeps one entry. A
     * remove with a different FeatureData instance that has the same key also finds it.
     */
    private final TreeSet<FeatureData> unsubscribeFeatures;
    private final BundleChangeListener bundleChangeListener;
    private byte audioRetryCount;
    /**
     * Subscribable features are unsubscribed and dropped from the set. Features that are only
     * gettable get removeFeature and are dropped from the set as well. Features that are neither
     * stay in the set.
     */
    private Runnable delayedUnsubscribe = new Runnable() {
        @Override
        public void run() {
            // Runs either on the UI handler after the delay or straight away on the caller's
            // thread when unSubscribeBundleDevices is asked for an immediate run.
            final DeviceManager dm = DeviceManager.getInstance();
            synchronized (unsubscribeFeatures) {
                FeatureData fd;
                for (Iterator<FeatureData> iterator = unsubscribeFeatures.iterator(); iterator.hasNext(); ) {
                    try {
                        fd = iterator.next();
                        if (fd.isSubscribable()) {
                            dm.unsubscribeFeature(fd.getDevice().getJid(), fd.getName(), fd.getNamespace());
                            iterator.remove();
                        } else if (fd.isGettable()) {
                            dm.removeFeature(fd.getDevice().getJid());
                            iterator.remove();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Runnable delayedUnsubscribe: " + e);
                    }
                }
            }
        }
    };
    /**
     * Used to post UI work and the delayed unsubscribe. destroy sets it to null, after which
     * unSubscribeBundleDevices no longer schedules the delayed run.
     */
    Handler uiHandler;
    /**
     * Consecutive failed video starts. onSuccess resets it to 0.
     */
    byte videoRetryCount;
    private MediaCenter mediaCenter;
    private RESTClient restClient;
    /**
     * Localized texts loaded once in the constructor and returned by getUserFriendlyErrorMessage.
     */
    private String
            internalServerError,
            itemNotFound,
            endpointFailed,
            forbidden,
            subscriptionString;
    /**
     * Static, so all Manager instances share these icons and the most recently built Manager's
     * context supplies them. They stay null until a Manager has been constructed.
     */
    private static Drawable
            icDenied,
            icError;

    public Manager(Context context, MediaCenter mediaCenter, Handler uiHandler, BundleChangeListener bundleChangeListener) {
        this.mediaCenter = mediaCenter;
        this.uiHandler = uiHandler;
        this.bundleChangeListener = bundleChangeListener;
        // Example: two entries with the same jid and name but different namespaces compare as
        // different, so both stay in the set.
        unsubscribeFeatures = new TreeSet<>((o1, o2) -> {
            int result = o1.getDevice().getJid().compareTo(o2.getDevice().getJid());
            if (result != 0) {
                return result;
            } else {
                result = o1.getName().compareTo(o2.getName());
                if (result != 0) {
                    return result;
                } else {
                    return o1.getNamespace().compareTo(o2.getNamespace());
                }
            }
        });
        //Set the localized error message
        icDenied = ContextCompat.getDrawable(context, R.drawable.ic_denied_red);
        icError = ContextCompat.getDrawable(context, R.drawable.ic_error_red);
        internalServerError = context.getString(R.string.internal_server_error);
        itemNotFound = context.getString(R.string.error_not_found_item);
        endpointFailed = context.getString(R.string.endpoint_failed);
        forbidden = context.getString(R.string.forbidden);
        subscriptionString = context.getString(R.string.error_subscription);
    }

    /**
     * A FORBIDDEN result gets the denied icon. Every other result gets the generic error icon.
     */
    public static Drawable getErrorMessageSpecificIcon(DeviceErrorType deviceErrorResult) {
        switch (deviceErrorResult) {
            case FORBIDDEN:
                return icDenied;
            default:
                return icError;
        }
    }

    /**
     * This method is used to clean its resources
     */
    public void destroy() {
        // Callbacks already posted to the handler are not removed here.
        delayedUnsubscribe = null;
        uiHandler = null;
    }

    /**
     * Requests the current feature values of all devices in the bundles.
     */
    public void getDevicesFeatureValue(@Nullable CopyOnWriteArrayList<BundleData> bundles) {
        Log.d(TAG, "[getDevicesFeatureValue]");
        // A null or empty list sends no request and changes no feature.
        if (bundles == null || bundles.isEmpty()) {
            return;
        }
        Log.d(TAG, "[getDevicesFeatureValue] bundles.size() = " + bundles.size());
        final DeviceManager dm = DeviceManager.getInstance();
        for (BundleData bundle : bundles) {
            for (DeviceData device : bundle.getMembersData().values()) {
                for (FeatureData fd : device.getFeaturesData()) {
                    // Gettable features are polled. Every other feature is marked CONNECTED and
                    // its card refreshed, as described in getDeviceFeatureValue.
                    getDeviceFeatureValue(dm, fd, device.getJid());
                }
            }
        }
    }

    /**
     * ENDPOINT_FAILED and BAD_REQUEST share one message. Any error without its own case falls back
     * to the error's stanza error text.
     */
    public String getUserFriendlyErrorMessage(Error error) {
        String errorMessage;
        switch (error) {
            case INTERNAL_SERVER_ERROR:
                errorMessage = internalServerError;
                break;
            case ITEM_NOT_FOUND:
                errorMessage = itemNotFound;
                break;
            case ENDPOINT_FAILED:
            case BAD_REQUEST:
                errorMessage = endpointFailed;
                break;
            case FORBIDDEN:
                errorMessage = forbidden;
                break;
            default:
                errorMessage = error.getStanzaError();
                break;
        }
        return errorMessage;
    }

    /**
     * Toggles the auto start state of the feature's bundle.
     *
     * @param featureData card's feature data
     */
    @Override
    public void onAutoStartState(FeatureData featureData) {
        // Reads the current local value and writes its inverse. Example: a bundle with auto start
        // true is set to false, both locally and, when a RESTClient is set, on the server.
        BundleProperty autoStartState = featureData.getDevice().getBundle().getProperties().get(PropertyType.AUTOSTART);
        boolean newAutoStart = !autoStartState.isBundleAutoStart();
        setAutoStartForBundle(featureData.getDevice().getBundle(), newAutoStart);
        autoStartState.setBundleAutoStart(newAutoStart);
    }


    @Override
    public void onCollapse(@NonNull final Context context, final ArrayList<BundleData> dataList, boolean isCollapsed, int position) {
        // The body runs later on the UI handler, so dataList and position are read when it runs,
        // not when it was posted. Collapsing stops the card's camera and microphone streams, and
        // expanding starts them again, addressed by the feature eid stored when each stream
        // started.
        uiHandler.post(() -> {
            BundleData bundleData = dataList.get(position);
            if (bundleData == null) {
                return;
            }

            Map<String, DeviceData> deviceDataMap = bundleData.getMembersData();
            if (deviceDataMap == null) {
                return;
            }
            for (DeviceData deviceData : deviceDataMap.values()) {
                for (FeatureData fd : deviceData.getFeaturesData()) {
                    // Only features named "camera" and "microphone" are affected. Any other
                    // feature falls through the switch unchanged, and the card is still refreshed
                    // afterwards.
                    switch (fd.getName()) {
                        case "camera":
                            if (isCollapsed) {
                                mediaCenter.unregisterVideo(fd.getFeatureEid());
                            } else {
                                mediaCenter.registerVideo(fd.getFeatureEid());
                            }
                            break;
                        case "microphone":
                            if (isCollapsed) {
                                mediaCenter.stopReceivingAudio(fd.getFeatureEid());
                            } else {
                                mediaCenter.startReceivingAudio(fd.getFeatureEid());
                            }
                            break;
                    }
                }
            }
            bundleChangeListener.onBundleChanged(position);
        });
    }


    @Override
    public void onDeviceFeatureModified(FeatureData featureData, String newValue) {
        try {
            // Sends the new value together with the feature's passcode and edit attributes. An
            // IllegalArgumentException is only logged, so the feature's state and its card stay as
            // they were.
            DeviceManager.getInstance().setDeviceFeatureValue(featureData.getDevice().getJid(),
                    featureData.getName(),
                    featureData.getNamespace(),
                    featureData.getPasscode(),
                    newValue,
                    featureData.getEditAttributes());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Device state set fail " + featureData.getDevice().getJid() + ", feature " + featureData.getName() + ", exception message: " + e.getMessage());
        }
    }

    @Override
    public void onMicrophoneModify(FeatureData fb) {
        Log.d(TAG, "onMicrophoneModify: " + fb.getMicrophoneVolume());
    }

    /**
     * Starts media player for received audio.
     */
    @Override
    public void onMicrophoneStart(FeatureData featureData) {
        // Audio is requested by device jid. The eid returned on success is stored on the feature
        // and later used by onMicrophoneStop and onCollapse to address the stream.
        mediaCenter.startReceivingAudio(featureData.getDevice().getJid(), new MediaCenter.ResultListener() {
            @Override
            public void onError(Error error) {
                Log.w(TAG, "[onMicrophoneStart - onError] Error: " + error);
                // Volume goes back to 0 before the feature is marked failed, so the card shows no
                // level for a stream that never started.
                featureData.setMicrophoneVolume(0);
                setFeatureErrorState(featureData, getUserFriendlyErrorMessage(error));
            }

            @Override
            public void onSuccess(String eid) {
                featureData.setFeatureEid(eid);
                featureData.setShowErrorLayout(false);
                featureData.setState(CONNECTED);
                notifyItemBundleChange(featureData);
            }
        });
    }

    /**
     * Terminates audio play.
     */

    @Override
    public void onMicrophoneStop(FeatureData featureData) {
        // Both calls use the eid stored by onMicrophoneStart. The stream is stopped first, then
        // removed from MediaCenter.
        mediaCenter.stopReceivingAudio(featureData.getFeatureEid());
        mediaCenter.removeAudio(featureData.getFeatureEid());
    }

    @Override
    public void onVideoStart(@NonNull final Context context, final CameraBundleHolder holder, final FeatureData featureData, final boolean useHighQuality, final boolean updateServer) {
        final CameraPreview preview = holder.getPreview();
        // On error the whole start is reposted to the UI handler with the same arguments, so each
        // retry registers the preview again from the start.
        mediaCenter.registerVideo(preview, featureData.getDevice().getJid(), useHighQuality, new MediaCenter.ResultListener() {
            @Override
            public void onError(Error error) {
                //Retry unless the retry limit is reached or access was forbidden
                if (videoRetryCount < VALUE_MONITORING_RESTART_NUMBER && error != Error.FORBIDDEN) {
                    videoRetryCount++;
                    uiHandler.post(() -> {
                        onVideoStart(context, holder, featureData, useHighQuality, updateServer);
                    });
                } else {
                    setFeatureErrorState(featureData, getUserFriendlyErrorMessage(error));
                    // The icon follows DeviceErrorType: a forbidden result gets the denied icon,
                    // anything else the error icon.
                    holder.getErrorButton().setImageDrawable(Manager.getErrorMessageSpecificIcon(DeviceErrorType.getDeviceErrorResult(error)));
                }
            }

            @Override
            public void onSuccess(String streamId) {
                // Reset so that a later failure gets the full retry budget again.
                videoRetryCount = 0;
                featureData.setFeatureEid(streamId);
                featureData.setShowErrorLayout(false);
                // Only a start made with updateServer turns bundle auto start on, both locally and
                // on the server.
                if (updateServer) {
                    setAutoStartForBundle(featureData.getDevice().getBundle(), true);
                }
            }
        });
    }

    @Override
    public void onVideoStop(@NonNull Context context, CameraBundleHolder holder, FeatureData fd, boolean updateServer) {
        final CameraPreview preview = holder.getPreview();
        // Unregisters, then removes the stream under the eid stored by onVideoStart's success
        // callback.
        mediaCenter.unregisterVideo(fd.getFeatureEid());
        mediaCenter.removeVideo(fd.getFeatureEid());
        // The render view is destroyed only if the preview has one.
        if (preview.hasRenderView()) {
            preview.destroyRenderView();

        }
        // A preview left in VIDEO_ERROR goes back to NO_VIDEO, so the next start does not begin
        // with a stale error display.
        if (holder.getPreview().getState() == CameraView.State.VIDEO_ERROR) {
            holder.getPreview().setState(CameraView.State.NO_VIDEO);
        }
        // Mirrors onVideoStart: only a stop made with updateServer turns auto start off locally
        // and on the server.
        if (updateServer) {
            setAutoStartForBundle(fd.getDevice().getBundle(), false);
        }
    }

    /**
     * Adds error message to feature and flag it as error state for UI
     *
     * @param featureData named object of cards UI feature
     * @param errorMessage string witch represents error message
     */
    public void setFeatureErrorState(FeatureData featureData, String errorMessage) {
        Log.e(TAG, "[setFeatureErrorState] error = " + errorMessage);
        //Add the appropriate error message and flag the view
        featureData.appendError(errorMessage);
        featureData.setShowErrorLayout(true);
        featureData.setState(FeatureState.FAILED);
        // Auto start is switched off only in local state, and only when the bundle already has an
        // AUTOSTART property. No server request is sent here, unlike setAutoStartForBundle.
        if (featureData.getDevice().getBundle().getProperties().containsKey(PropertyType.AUTOSTART)) {
            featureData.getDevice().getBundle().getProperties().get
                    (PropertyType.AUTOSTART).setBundleAutoStart(false);
        }
        // Redraws the card at the bundle's adapter position so the error layout shows.
        notifyItemBundleChange(featureData);
    }

    /**
     * Sets RESTClient for communication with server
     *
     * @param restClient used to communicate with server
     */

    public void setRestClient(RESTClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Subscribe to devices in bundle.
     */
    public void subscribeBundleDevices(@Nullable CopyOnWriteArrayList<BundleData> bundles) {
        Log.d(TAG, "[subscribeBundleDevices]");
        if (bundles == null || bundles.isEmpty()) {
            return;
        }

        Log.d(TAG, "[subscribeBundleDevices] bundles.size() = " + bundles.size());
        final DeviceManager dm = DeviceManager.getInstance();
        for (BundleData bundle : bundles) {
            for (DeviceData device : bundle.getMembersData().values()) {
                for (FeatureData fd : device.getFeaturesData()) {
                    // Each feature follows one of two paths. A subscribable feature is taken out
                    // of the deferred unsubscribe set and subscribed. Any other feature is marked
                    // CONNECTED. Both paths then reach getDeviceFeatureValue.
                    String jid = device.getJid();
                    //check if the feature needs subscribing
                    if (fd.isSubscribable()) {
                        //Remove it from the unsubscribe list
                        unsubscribeFeatures.remove(fd);
                        //Subscribe to the feature
                        try {
                            // The removal from unsubscribeFeatures just above keeps a pending
                            // deferred run from unsubscribing this feature right after it is
                            // subscribed again. The removal matches by jid, name and namespace.
                            dm.subscribeDeviceFeature(jid, fd.getName(), fd.getNamespace());
                        } catch (IllegalArgumentException e) {
                            // The feature is marked FAILED with a timestamp and error text, and
                            // a gettable feature still has its value requested below.
                            Log.e(TAG, "[subscribeBundleDevices] " + e);
                            fd.setState(FeatureState.FAILED);
                            fd.setTimestamp(new Date());
                            fd.appendError(subscriptionString);
                            bundleChangeListener.onBundleChanged(bundle.getAdapterPosition());
                            // A failed feature that is not gettable skips getDeviceFeatureValue.
                            // That method would mark it CONNECTED and overwrite FAILED.
                            if (!fd.isGettable()) {
                                continue;
                            }
                        }

                    } else {
                        fd.setState(FeatureState.CONNECTED);
                    }
                    // Example: a gettable feature gets a state request. A feature that is neither
                    // subscribable nor gettable is marked CONNECTED again and its card is
                    // refreshed.
                    getDeviceFeatureValue(dm, fd, jid);
                }
            }
        }
    }

    /**
     * Unsubscribe from all currently subscribed devices in specified bundles.
     */
    public synchronized void unSubscribeBundleDevices(@Nullable CopyOnWriteArrayList<BundleData> bundleList) {
        // Uses the deferred path, so nothing is unsubscribed until the delay runs out.
        unSubscribeBundleDevices(bundleList, false);
    }


    /**
     * Unsubscribe from all currently subscribed devices in specified bundles.
     */
    public synchronized void unSubscribeBundleDevices(@Nullable CopyOnWriteArrayList<BundleData> bundleList, boolean immediateUnsubscribe) {
        // With nothing to queue, no features are added and the timer is neither run nor restarted.
        if (bundleList == null || bundleList.isEmpty()) {
            Log.i(TAG, "[unSubscribeBundleDevices] No bundles to unsubscribe!");
            return;
        }
        Log.d(TAG, "[unSubscribeBundleDevices] bundle size = " + bundleList.size() + ", run unsubscribe handler immediately = " + immediateUnsubscribe);

        for (BundleData bundle : bundleList) {
            for (DeviceData device : bundle.getMembersData().values()) {
                // Every feature of every member device is queued, whatever its kind. The delayed
                // runnable decides per feature what to do, and the set drops duplicates by key.
                unsubscribeFeatures.addAll(device.getFeaturesData());
            }
        }

        if (immediateUnsubscribe) {
            // Runs synchronously on the calling thread instead of through the handler.
            delayedUnsubscribe.run();
        } else if (uiHandler != null) {
            // Removing before posting restarts the timer instead of queueing a second run.
            // Example: calls at minute 0 and minute 3 lead to a single run at minute 8.
            uiHandler.removeCallbacks(delayedUnsubscribe);
            uiHandler.postDelayed(delayedUnsubscribe, VALUE_FEATURE_UNSUBSCRIBE_TIME_DELAY);
        }
    }

    /**
     * Get device feature value from device
     */
    private void getDeviceFeatureValue(DeviceManager dm, FeatureData fd, String jid) {
        //check if the feature should be polled
        if (fd.isGettable()) {
            //Poll the feature
            dm.getDeviceFeatureState(jid, fd.getName(), fd.getNamespace());
        } else {
            //The feature is set to connected and its bundle view is refreshed
            fd.setState(CONNECTED);
            // Redraws the card, because a feature with no value to fetch is shown as connected
            // right away.
            notifyItemBundleChange(fd);
        }
    }

    /**
     * Get device values from device
     */
    private void getDeviceValues(DeviceManager dm, DeviceData device, String jid) {
        // Groups the names of gettable features by namespace, so the service gets one
        // getDeviceFeatureStates request per namespace. Example: features a and b in namespace X
        // and c in namespace Y give two requests, [a, b] for X and [c] for Y. Non-gettable
        // features are marked CONNECTED without a card refresh.
        Map<String, List<String>> namespaceFeatureMap = new HashMap<>();
        for (FeatureData fd : device.getFeaturesData()) {
            //check if the feature should be polled
            if (fd.isGettable()) {
                if (namespaceFeatureMap.containsKey(fd.getNamespace())) {
                    namespaceFeatureMap.get(fd.getNamespace()).add(fd.getName());
                } else {
                    ArrayList<String> featureList = new ArrayList<>();
                    featureList.add(fd.getName());
                    namespaceFeatureMap.put(fd.getNamespace(), featureList);
                }
            } else {
                fd.setState(CONNECTED);
            }
        }

        for (String namespace : namespaceFeatureMap.keySet()) {
            //Send the getFeatureState request to the server
            dm.getDeviceFeatureStates(jid, namespaceFeatureMap.get(namespace), namespace);
        }
    }

    /**
     * Cards are addressed by the bundle's adapter position, which is the value every
     * BundleChangeListener call in this class passes.
     */
    private void notifyItemBundleChange(FeatureData featureData) {
        BundleData bundle = featureData.getDevice().getBundle();
        bundleChangeListener.onBundleChanged(bundle.getAdapterPosition());
    }

    /**
     * Sets the bundle auto start state locally and sends it to the server.
     */

    final void setAutoStartForBundle(Bundle bundle, boolean satate) {
        // Creates the AUTOSTART property when it is missing, so the write below and later reads
        // such as onAutoStartState find it.
        if (bundle.getProperties().get(PropertyType.AUTOSTART) == null) {
            bundle.getProperties().put(PropertyType.AUTOSTART, new Bundle().new BundleProperty(PropertyType.AUTOSTART));
        }
        // Update local state
        bundle.getProperties().get(PropertyType.AUTOSTART).setBundleAutoStart(satate);
        // With no RESTClient set, only the local state changes.
        if (restClient == null) {
            return;
        }
        // The server call is posted to the UI handler. Its result is only logged, so a failure
        // does not undo the local value set above.
        uiHandler.post(() -> {
            restClient.setBundleAutoStartState(satate, bundle.getId(), new RESTClient.BundleModificationAutoSaveReceiver() {
                @Override
                public void onBundleModificationAutoSaveSuccess(int bundleId) {
                    Log.d(TAG, "Auto start set " + bundleId);
                }

                @Override
                public void onError(int bundleId, String message) {
                    Log.d(TAG, "Auto start set failed " + bundleId + " message; " + message);
                }
            });
        });
    }

}
