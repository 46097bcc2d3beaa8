/*
 * Reacts to the video fragment entering, minimizing and leaving fullscreen mode on the home
 * screen. Starting fullscreen stops the media center where needed, closes any open dialogs, wires
 * the fragment's listeners to this object and to Home, and records the VIDEO or VIDEO_FULL state.
 * Minimizing records VIDEO again and leaves the media center restart to the next pre-draw through
 * Home$15$1. Stopping closes the fragment and unlocks the navigation drawer.
 */
package com.pelvalin.integratech;

import android.support.v4.app.ActivityCompat;

import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.device.IconViewDialog;
import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.integratech.view.MapView;
import com.pelvalin.logger.Log;

class Home$15 implements AdapterBuilder.FullScreenVideoListener {
    final Home home;

    Home$15(Home home) {
        this.home = home;
    }

    public void onFullscreenVideoMinimized() {
        // The listener is registered before the minimize, so the media center restart runs on the
        // container's next pre-draw pass instead of immediately.
        home.homeBaseContainer.getViewTreeObserver().addOnPreDrawListener(new Home$15$1(this));
        FragmentStateManager.getInstance().minimizeFragment();
        if (home.currentRenderingType == View.RenderingTypeTemplates.MAP) {
            home.mapView.rotate(home, home.getResources().getConfiguration().orientation, MapView.Rotation.NO_ROTATION.getDirection(), true);
        }

        FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIDEO, home);
    }

    public void onFullscreenVideoStart(VideoFragment videoFragment) {
        if (videoFragment != null) {
            if (home.actionMode != null) {
                home.actionMode.finish();
            }

            // On phones, or on a tablet whose container weight sum is exactly 1.0, the media
            // center is stopped; other tablet layouts keep it running beside the video.
            if (!Home.isTablet || home.homeBaseContainer.getWeightSum() == 1.0F) {
                home.mediaCenter.onStop();
            }

            ActivityCompat.requestPermissions(home, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            Home$15$2 resultListener = new Home$15$2(this, videoFragment);
            if (home.adapterIcon != null) {
                home.adapterIcon.closeDialog();
            }

            if (home.mapAdapter != null) {
                home.mapAdapter.closeDialog();
                home.mapView.closeDialog();
            }

            videoFragment.setResultListener(resultListener);
            videoFragment.setMediaExtractionListener(home);
            videoFragment.setFeatureListener(this);
            // A fragment that is already minimized, or an open icon dialog, selects VIDEO_FULL;
            // otherwise VIDEO is recorded.
            if (!videoFragment.isMinimized() && !IconViewDialog.hasDialog()) {
                FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIDEO, videoFragment);
            } else {
                FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIDEO_FULL, videoFragment);
            }

            if (!Home.isTablet) {
                home.lockNavigationDrawer(true);
            }

            // Re-runs Home's configuration handling with the current configuration so the layout
            // follows the new fragment state.
            home.onConfigurationChanged(home.getResources().getConfiguration());
        }
    }

    public void onFullscreenVideoStop() {
        // A failure while closing is only logged, so the drawer is still unlocked afterwards.
        try {
            home.closeFullScreenVideoFragment();
        } catch (Exception e) {
            Log.e(home.TAG, "onFullscreenVideoStop: " + e);
        }

        home.lockNavigationDrawer(false);
    }
}
