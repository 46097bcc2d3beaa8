/*
 * Callback for a touch on a bundle's view, passing the activity, the motion event and the bundle.
 */
package com.pelvalin.integratech.device;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.pelvalin.integratech.data.BundleData;

public interface MapViewTouchLister {

    void onBundleDataTouch(AppCompatActivity context, MotionEvent event, BundleData data);
}
