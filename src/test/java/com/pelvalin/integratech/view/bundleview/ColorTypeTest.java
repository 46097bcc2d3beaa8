package com.pelvalin.integratech.view.bundleview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.device.AdapterCard;
import com.pelvalin.integratech.device.CameraBundleHolder;
import com.pelvalin.integratech.rest.Bundle;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A colour row of a card, built by AdapterCard from a bundle with a colour feature.
 */
public class ColorTypeTest extends AppTest {

    @Test
    public void pickedColourReachesTheListenerAsHueSaturationAndValue() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<BundleData.DeviceData.FeatureData> modified = new ArrayList<>();
        AdapterCard adapter = new AdapterCard(activity, new AdapterBuilder.DeviceFeatureListener() {
            @Override
            public void onDeviceFeatureModified(BundleData.DeviceData.FeatureData featureData, String identifier) {
                modified.add(featureData);
            }

            @Override
            public void onAutoStartState(BundleData.DeviceData.FeatureData featureData) {
            }

            @Override
            public void onVideoStart(Context context, CameraBundleHolder holder, BundleData.DeviceData.FeatureData data,
                                     boolean autoStart, boolean changeUrl) {
            }

            @Override
            public void onVideoStop(Context context, CameraBundleHolder holder, BundleData.DeviceData.FeatureData data,
                                    boolean pauseOnly) {
            }

            @Override
            public void onMicrophoneStart(BundleData.DeviceData.FeatureData feature) {
            }

            @Override
            public void onMicrophoneModify(BundleData.DeviceData.FeatureData feature) {
            }

            @Override
            public void onMicrophoneStop(BundleData.DeviceData.FeatureData feature) {
            }
        }, null, null, null);
        adapter.setBundle(new BundleData(new Bundle(new JSONObject("{\"id\": 1, \"name\": \"Lamp\", \"properties\": [],"
                + " \"members\": [{\"id\": 7, \"jid\": \"lamp@example.org\", \"name\": \"Lamp\","
                + " \"features\": [{\"name\": \"color\", \"label\": \"Colour\", \"index\": 0}]}]}")), "http://localhost"));

        RecyclerView cards = new RecyclerView(activity);
        cards.setLayoutManager(new LinearLayoutManager(activity));
        cards.setAdapter(adapter);
        activity.setContentView(cards);
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        cards.getChildAt(0).findViewById(R.id.card_item_color_button).performClick();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) picker.findViewById(R.id.hexEdit).getParent()).setColor(Color.HSVToColor(new float[]{180f, 0.5f, 1f}));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Colour", modified.get(0).getLabel());
        assertEquals(0.5f, Float.parseFloat(modified.get(0).getEditAttributes().get("hue")), 0.01f);
        assertEquals(0.5f, Float.parseFloat(modified.get(0).getEditAttributes().get("saturation")), 0.01f);
        assertEquals(1f, Float.parseFloat(modified.get(0).getEditAttributes().get("value")), 0.01f);
    }
}
