/*
 * Builds a video card in code. A vertical LinearLayout holds a RelativeLayout containing a centred
 * play icon and a CameraPreview, followed by an inflated controls layout, and the whole card is
 * appended to parentItem. Taps start or stop video through the device feature listener, or in
 * dialog mode open a VideoFragment through the full-screen listener. The preview height follows
 * the bundle's video aspect ratio: updateVideoData schedules a one-shot layout callback that sizes
 * the container from its width, and onSizeChangedListener stores the first frame size as the ratio
 * when the bundle has none. The connection state drives the error overlay and error button, and
 * FAILED turns off auto-start on every bundle property.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.device.CameraBundleHolder;
import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.logger.Log;
import com.pelvalin.view.CameraPreview;
import com.pelvalin.view.CameraView;

import java.util.Set;

public class CameraType extends GenericType implements View.OnClickListener, CameraView.CameraViewListener {
    private static final String TAG = CameraType.class.getName();
    /**
     * This is the time in milliseconds that the video controls stay disabled after a start, before
     * the delayed runnable enables them again.
     */
    private static final int TOGGLE_VIDEO_CONTROL_TIMER = 1000;
    /**
     * One Handler is shared by every CameraType. It is built with the Looper of the thread that
     * first loads this class.
     */
    private static final Handler autoHideIconHandler = new Handler();
    /**
     * This 4:3 ratio is the fallback resolution when the bundle gives no aspect ratio string.
     */
    Pair<Integer, Integer> aspectRatio = new Pair<>(4, 3);

    private final LinearLayout cameraLayout;

    private final RelativeLayout videoContainer;
    private final ImageView playButton;
    private final CameraPreview preview;

    private final CameraBundleHolder cameraBundleHolder;
    /**
     * This is the width-to-height factor: heights below are computed as a width divided by it.
     */
    private double videoRatio;

    private final AdapterBuilder.FullScreenVideoListener fullScreenVideoListener;

    private final ImageView toggleVideoButton;
    private final ImageView fullScreenButton;
    private final ImageView errorButton;
    private final TextView closeErrorLayout;
    private final TextView errorTextView;
    /**
     * When true, taps on the preview or container open full screen instead of toggling playback.
     */
    private boolean hasDialog;

    public CameraType(@NonNull Context context, @NonNull View featureItem, @NonNull AdapterBuilder.DeviceFeatureListener deviceFeatureListener, @NonNull AdapterBuilder.FullScreenVideoListener fullScreenVideoListener, @NonNull View parentItem, boolean hasDialog) {
        // No type item view is passed, so this card has none.
        super(context, null, featureItem, deviceFeatureListener);

        this.fullScreenVideoListener = fullScreenVideoListener;

        // Initialize container view
        cameraLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cameraLayout.setLayoutParams(layoutParams);
        cameraLayout.setOrientation(LinearLayout.VERTICAL);

        //Initialize video container layout
        videoContainer = new RelativeLayout(context);
        // The container takes clicks so that taps outside the preview, for example on the play
        // icon area while the preview is GONE, still reach onClick.
        videoContainer.setOnClickListener(this);

        //Initialize play Button
        playButton = new ImageView(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        playButton.setLayoutParams(relativeLayoutParams);

        playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_circle));
        playButton.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.widget_element_container_size));
        videoContainer.addView(playButton);

        // initialize camera preview
        preview = new CameraPreview(context);

        // The ratio string is parsed as "W:H", so "16:9" gives setVideoResolution(16, 9). A string
        // without ':' leaves split with one element and throws ArrayIndexOutOfBoundsException, and
        // a non-numeric part throws NumberFormatException.
        if (getBundleData() != null && getBundleData().getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO) != null
                && getBundleData().getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO).getAspectRatioString() != null) {
            String[] split = getBundleData().getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO).getAspectRatioString().split(":");
            preview.setVideoResolution(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        } else
            preview.setVideoResolution(aspectRatio.first, aspectRatio.second);

        preview.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.widget_element_container_size));
        // The preview stays hidden until setStartState makes it visible, and the play icon shows
        // in its place until then.
        preview.setVisibility(View.GONE);

        preview.setBackgroundColor(colorInk10);
        preview.setOnClickListener(this);
        preview.setCameraViewListener(this);

        if (hasDialog) {
            // The flag is stored under the integer key "is_dialog".hashCode(), so any reader must
            // use the same key.
            preview.setTag("is_dialog".hashCode(), true);
        }
        this.hasDialog = hasDialog;

        videoContainer.addView(preview);

        cameraLayout.addView(videoContainer);

        // Inflate the camera bundle item for video control
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // parentItem must be a ViewGroup, or this cast throws ClassCastException.
        ViewGroup v = (ViewGroup) parentItem;

        // The layout is inflated with attachToRoot false so it gets layout params for v but is
        // added to cameraLayout, not v.
        ConstraintLayout cameraControlsLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.card_bundle_item_camera, v, false);

        cameraLayout.addView(cameraControlsLayout);
        v.addView(cameraLayout);

        // The holder groups the play icon, the preview and the controls. The buttons below are
        // read from it and given click listeners.
        cameraBundleHolder = new CameraBundleHolder(playButton, preview, cameraControlsLayout);

        toggleVideoButton = cameraBundleHolder.getToggleVideoButton();
        fullScreenButton = cameraBundleHolder.getFullScreenButton();
        errorButton = cameraBundleHolder.getErrorButton();
        closeErrorLayout = cameraBundleHolder.getErrorLayout().findViewById(R.id.card_item_parent_error_close);
        closeErrorLayout.setOnClickListener(this);
        errorTextView = cameraBundleHolder.getVideoGroup().findViewById(R.id.card_item_parent_error_message);

        toggleVideoButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        errorButton.setOnClickListener(this);

        // Sizing runs now only if bundle data is already bound. Otherwise it waits for
        // setBundleData.
        if (getBundleData() != null) {
            updateVideoData(getBundleData());
        }
    }

    @Override
    public void onClick(View view) {
        // The toggle and full-screen buttons are ignored while the feature has any error.
        if (view == toggleVideoButton) {
            Set<String> errorSet = getDeviceFeature().getErrorSet();
            if (errorSet.isEmpty()) {
                toggleVideoState(view.getContext());
            }

        } else if (view == fullScreenButton) {
            Set<String> errorSet = getDeviceFeature().getErrorSet();
            if (errorSet.isEmpty()) {
                startFullscreen();
            }
        } else if (view == errorButton || view == closeErrorLayout) {
            errorButtonClick();
        } else if (view == preview) {
            if (hasDialog) {
                startFullscreen();
            } else {
                toggleVideoState(view.getContext());
            }
        } else if (view == videoContainer) {
            Set<String> errorSet = getDeviceFeature().getErrorSet();
            if (errorSet.isEmpty()) {
                if (hasDialog) {
                    startFullscreen();
                } else {
                    toggleVideoState(view.getContext());
                }
            }
        }
    }

    @Override
    public void onSizeChangedListener(int w, int h) {
        BundleData bundleData = getBundleData();
        if (bundleData == null) {
            Log.w(TAG, "[onSizeChangedListener] The bundleData is null!");
            return;
        }
        // Sizing happens only for a positive size while the preview is in VIDEO state.
        if (w > 0 && h > 0 && preview.getState() == CameraView.State.VIDEO) {
            // Set the aspect ratio for the video
            if (bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO) == null) {
                Bundle.BundleProperty bundleProperty = (new Bundle()).new BundleProperty(Bundle.PropertyType.VIDEO_ASPECT_RATIO);
                bundleProperty.setAspectRatioString(w + ":" + h);
                bundleData.getProperties().put(Bundle.PropertyType.VIDEO_ASPECT_RATIO, bundleProperty);
                bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO).setAspectRatioValue(w, h);
            }

            if (w < videoContainer.getWidth() + 2 || w > videoContainer.getWidth() - 2) {
                // The container and preview get height = width / ratio, truncated. For example, a
                // 1080-pixel container with ratio 1.5 gets height 720.
                videoRatio = bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO)
                        .getAspectRatioValue();
                // The play icon's minimum height is taken from the reported frame height h, not
                // from the computed height.
                playButton.setMinimumHeight(h);
                int height = (int) (videoContainer.getWidth() / videoRatio);
                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                preview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        }

    }

    @Override
    public void onVideoStateChange(CameraView.State state) {

    }

    @Override
    public void updateViewDataValue() {


    }

    /**
     * This only reruns sizing with the given data. The layout callback it may schedule reads
     * getBundleData() instead.
     */
    public void setBundleData(BundleData bundleData){
        updateVideoData(bundleData);
    }

    /**
     * Public starts always use the drawable animation.
     */
    public void setStartState(@NonNull Context context) {
        setStartState(context, true);
    }

    public void updateVideoData(BundleData bundleData){
        // bundleData must be non-null, since getProperties is called on it directly.
        if (bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO) != null) {
            videoRatio = bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO)
                    .getAspectRatioValue();

            // Adjust the height of the parent on the next layout pass, then size the preview to match
            videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            // Without a ratio, the preview gets the fixed widget element height instead.
            preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.widget_element_container_size)));
        }
    }

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener is removed first so it runs once per registration, even when the null
            // check below returns early.
            videoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            BundleData bundleData = getBundleData();
            if (bundleData == null) {
                Log.w(TAG, "[onSizeChangedListener] The bundleData is null!");
                return;
            }
            videoRatio = bundleData.getProperties().get(Bundle.PropertyType.VIDEO_ASPECT_RATIO)
                    .getAspectRatioValue();
            // For example, a cameraLayout width of 1080 and ratio 1.5 give floor(720.0) = 720
            // pixels for both the preview and the container.
            int height = (int) Math.floor(cameraLayout.getWidth() / videoRatio);

            preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            playButton.setMinimumHeight(height);
            videoContainer.setLayoutParams(layoutParams);
        }
    };
    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState featureState) {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // While the overlay is flagged on, the video is stopped and the error messages are shown
        // one per line.
        if (featureData.isShowErrorLayout()) {
            setStopState(context);
            cameraBundleHolder.getVideoGroup().findViewById(R.id.card_item_parent_error_layout).setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            for (String s : featureData.getErrorSet()) {
                builder.append(s);
                builder.append("\n");
            }
            // A non-empty builder always ends in "\n", which substring drops, so {"A", "B"} shows
            // "A\nB". An empty error set leaves the previous text in place.
            if (!TextUtils.isEmpty(builder.toString())) {
                errorTextView.setText(builder.substring(0, builder.length() - 1));
            }
        } else {
            cameraBundleHolder.getVideoGroup().findViewById(R.id.card_item_parent_error_layout).setVisibility(View.GONE);
        }
        // On FAILED the error button is shown. If bundle data is bound, auto-start is also turned
        // off on every property, and null bundle data returns right after the button is shown.
        if (featureState == FeatureState.FAILED) {
            errorButton.setVisibility(View.VISIBLE);

            BundleData bundleData = getBundleData();
            if (bundleData == null) {
                Log.w(TAG, "[onSizeChangedListener] The bundleData is null!");
                return;
            }
            for (Bundle.BundleProperty bundleProperty : bundleData.getProperties().values()) {
                bundleProperty.setBundleAutoStart(false);
            }
        } else {
            errorButton.setVisibility(View.GONE);
        }
    }

    private void errorButtonClick() {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // The flag is kept on the feature data, so the next updateViewConnectionState shows or
        // hides the overlay the same way.
        if (featureData.isShowErrorLayout()) {
            featureData.setShowErrorLayout(false);
            cameraBundleHolder.getVideoGroup().findViewById(R.id.card_item_parent_error_layout).setVisibility(View.GONE);
        } else {
            featureData.setShowErrorLayout(true);
            StringBuilder builder = new StringBuilder();
            for (String s : featureData.getErrorSet()) {
                builder.append(s);
                builder.append("\n");
            }
            if (!TextUtils.isEmpty(builder.toString())) {
                errorTextView.setText(builder.substring(0, builder.length() - 1));
            }
            cameraBundleHolder.getVideoGroup().findViewById(R.id.card_item_parent_error_layout).setVisibility(View.VISIBLE);
        }
    }

    private void setStartState(@NonNull Context context, boolean drawableAnimation) {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        AdapterBuilder.DeviceFeatureListener deviceFeatureListener = getDeviceFeatureListener();
        if (deviceFeatureListener == null || featureData == null) {
            return;
        }
        // The listener is told to start the video before the local views change. A null listener
        // or feature returns earlier with nothing changed.
        deviceFeatureListener.onVideoStart(context, cameraBundleHolder, featureData, false, drawableAnimation);
        // Controls are disabled at once and enabled again by a runnable posted
        // TOGGLE_VIDEO_CONTROL_TIMER ms later on the shared handler, which guards against rapid
        // repeated taps.
        toggleVideoControls(false);
        autoHideIconHandler.postDelayed(() -> toggleVideoControls(true), TOGGLE_VIDEO_CONTROL_TIMER);
        cameraBundleHolder.getPlayButton().setVisibility(View.INVISIBLE);
        cameraBundleHolder.getPreview().setVisibility(View.VISIBLE);
        cameraBundleHolder.getErrorButton().setVisibility(View.GONE);
        cameraBundleHolder.getErrorLayout().setVisibility(View.GONE);
        // Starting clears the error-overlay flag so a later connection update doesn't reopen the
        // overlay.
        featureData.setShowErrorLayout(false);
        cameraBundleHolder.getToggleVideoButton().setImageDrawable(icVideoOn);
    }

    private void setStopState(@NonNull Context context, boolean drawableAnimation) {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        AdapterBuilder.DeviceFeatureListener deviceFeatureListener = getDeviceFeatureListener();
        if (deviceFeatureListener == null || featureData == null) {
            return;
        }

        // The play icon is shown and the preview hidden before the listener is told to stop.
        cameraBundleHolder.getPlayButton().setVisibility(View.VISIBLE);
        cameraBundleHolder.getPreview().setVisibility(View.GONE);

        deviceFeatureListener.onVideoStop(context, cameraBundleHolder, featureData, drawableAnimation);
        cameraBundleHolder.getToggleVideoButton().setImageDrawable(icVideoOff);
    }

    private void setStopState(@NonNull Context context) {
        setStopState(context, true);
    }

    private void startFullscreen() {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // A new VideoFragment is created for each request and handed the current feature data.
        VideoFragment videoFragment = new VideoFragment();
        videoFragment.setFeatureData(featureData);
        fullScreenVideoListener.onFullscreenVideoStart(videoFragment);
    }

    private void toggleVideoControls(boolean enabled) {
        cameraBundleHolder.getToggleVideoButton().setEnabled(enabled);
        cameraBundleHolder.getPlayButton().setEnabled(enabled);
        cameraBundleHolder.getPreview().setEnabled(enabled);
        cameraBundleHolder.getFullScreenButton().setEnabled(enabled);
    }

    private void toggleVideoState(@NonNull Context context) {
        BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        AdapterBuilder.DeviceFeatureListener deviceFeatureListener = getDeviceFeatureListener();
        if (deviceFeatureListener == null || featureData == null) {
            return;
        }
        // Stop runs if the preview is past NO_VIDEO and INIT or already has a render view;
        // otherwise start runs. For example, INIT with no render view starts the video.
        if ((preview.getState() != CameraView.State.NO_VIDEO
                && preview.getState() != CameraView.State.INIT)
                || preview.hasRenderView()) {

            setStopState(context);
        } else {
            setStartState(context);
        }


    }
}
