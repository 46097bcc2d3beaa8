/*
 * Result callback for a fullscreen video start: a success is only logged, while an error closes
 * the fullscreen video and marks that video's feature with a readable error message.
 */
package com.pelvalin.integratech;

import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.logger.Log;
import com.pelvalin.mediautils.MediaCenter;

class Home$15$2 implements MediaCenter.ResultListener {
    final Home$15 outer;
    final VideoFragment videoFragment;

    Home$15$2(Home$15 outer, VideoFragment videoFragment) {
        this.outer = outer;
        this.videoFragment = videoFragment;
    }

    public void onSuccess(String id) {
        Log.d(outer.home.TAG, "[onFullscreenVideoStart] The video started successfully. id: " + id);
    }

    public void onError(final com.pelvalin.protocol.error.Error error) {
        // The close and the error state are posted to the UI handler, so they run on that
        // handler's thread rather than on the thread that reports the error.
        outer.home.uiHandler.post(() -> {
            outer.home.closeFullScreenVideoFragment();
            outer.home.deviceManager.setFeatureErrorState(videoFragment.getFeatureData(), outer.home.deviceManager.getUserFriendlyErrorMessage(error));
        });
    }
}
