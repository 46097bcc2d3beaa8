/*
 * Holds the views of a camera card. The play button and preview are passed in, while the toggle,
 * error and full-screen buttons and the error layout are found inside videoGroup once, at
 * construction; the getters return these stored references.
 */
package com.pelvalin.integratech.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalin.integratech.R;
import com.pelvalin.view.CameraPreview;

public class CameraBundleHolder {

    private final ImageView playButton;
    private final CameraPreview preview;
    private final ViewGroup videoGroup;
    private final ImageView toggleVideoButton;
    private final ImageView errorButton;
    private final ImageView fullScreenButton;
    private final View errorLayout;

    public CameraBundleHolder(ImageView playButton, CameraPreview preview, ViewGroup videoGroup) {
        this.playButton = playButton;
        this.preview = preview;
        // findViewById returns null when the group lacks the id, so the matching getter then
        // returns null as well.
        this.toggleVideoButton = videoGroup.findViewById(R.id.card_item_camera_toggle_button);
        this.errorButton = videoGroup.findViewById(R.id.card_item_camera_error_button);
        this.fullScreenButton = videoGroup.findViewById(R.id.card_item_camera_full_screen_button);
        this.errorLayout = videoGroup.findViewById(R.id.card_item_parent_error_layout);
        this.videoGroup = videoGroup;
    }

    public ImageView getErrorButton() {
        return errorButton;
    }

    public View getErrorLayout() {
        return errorLayout;
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }

    public ImageView getPlayButton() {
        return playButton;
    }

    public CameraPreview getPreview() {
        return preview;
    }

    public ImageView getToggleVideoButton() {
        return toggleVideoButton;
    }

    public ViewGroup getVideoGroup() {
        return videoGroup;
    }
}
