package com.pelvalin.integratech.device;

import android.content.Context;

import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.fragment.VideoFragment;

/**
 * Holds the listener contracts that AdapterCard passes into the feature views it builds.
 */
public class AdapterBuilder {

    /**
     * Passed to each CameraType so that a camera feature can report when full-screen video starts,
     * is minimized and stops.
     */
    public interface FullScreenVideoListener {
        /**
         * Receives the fragment that shows the video at full screen.
         */
        void onFullscreenVideoStart(VideoFragment fragment);
        void onFullscreenVideoMinimized();
        void onFullscreenVideoStop();
    }

    /**
     * Passed to every interactive feature view. SimpleType views are built without it, so
     * read-only features never call back through it.
     */
    public interface DeviceFeatureListener {
        /**
         * Device callback method used to report a modified Feature State.
         * @param featureData The Feature Data to update.
         * @param mFeatureIdentifier The Bundle Assigned Feature Identifier.
         */
        void onDeviceFeatureModified(BundleData.DeviceData.FeatureData featureData, String mFeatureIdentifier);

        /**
         * Device callback method used to auto start the Feature View.
         * @param featureData The Feature to auto start.
         */
        @SuppressWarnings("unused")
        void onAutoStartState(BundleData.DeviceData.FeatureData featureData);

        /**
         * This listener is provided to allow the current UI Fragment to start the video stream of a camera feature.
         * @param context The application context.
         * @param holder The CameraBundleHolder object.
         * @param data The feature data to update video UI.
         * @param autoStart If the service video should start immediately.
         * @param changeUrl If the service video URL should be refresh or not.
         * @see CameraBundleHolder
         */
        @SuppressWarnings("unused")
        void onVideoStart(Context context, CameraBundleHolder holder, BundleData.DeviceData.FeatureData data, boolean autoStart, boolean changeUrl);

        /**
         * This listener is provided to allow the current UI Fragment to stop the video stream of a camera feature.
         * @param context The application context.
         * @param holder The CameraBundleHolder object.
         * @param data The feature data to update video UI.
         * @param pauseOnly If the service video feature should be paused or stopped.
         * @see CameraBundleHolder
         */
        void onVideoStop(Context context, CameraBundleHolder holder, BundleData.DeviceData.FeatureData data, boolean pauseOnly);

        /**
         * This listener is provided to allow the current UI Fragment to start Microphone Live Stream.
         * @param feature the Microphone Feature.
         */
        void onMicrophoneStart(BundleData.DeviceData.FeatureData feature);

        /**
         * This listener is provided to allow the current UI Fragment to modify Microphone Live Stream.
         * @param feature the Microphone Feature.
         */
        void onMicrophoneModify(BundleData.DeviceData.FeatureData feature);

        /**
         * This listener is provided to allow the current UI Fragment to stop Microphone Live Stream.
         * @param feature the Microphone Feature.
         */
        void onMicrophoneStop(BundleData.DeviceData.FeatureData feature);
    }
}
