/*
 * Shows a color picker seeded from the launching intent's extras. On OK, it sends the chosen color
 * as hue, saturation and value strings through CardWidgetProvider.sendLocalBroadcast, as a SET of
 * the "color" feature for the jid and namespace taken from those extras. Cancel closes the screen
 * without sending anything.
 */
package com.pelvalin.widget.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.ActionType;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.R;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.HashMap;

public class ActivityColorPicker extends AppCompatActivity {

    private static final String TAG = ActivityColorPicker.class.getCanonicalName();

    private String jid = null;
    private String namespace = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.widget_activity_color_picker);
        final ColorPickerView pickerView = this.findViewById(R.id.widget_activity_color_picker_color_picker);
        // Default color shown when the extras carry no usable value.
        pickerView.setColor(0x00FFFF00);

        final Bundle extras = this.getIntent().getExtras();
        final Bundle bundle = extras != null ? extras : new Bundle();
        if (bundle.isEmpty()) {
            Log.w(TAG, "onCreate: Missing extras");
        }
        // getInt returns 0 for a missing key, so a missing value and an explicit 0 are both
        // treated as invalid and the default color stays.
        if (bundle.getInt("value") == 0) {
            Log.w(TAG, "onCreate: Invalid color value");
        } else {
            pickerView.setColor(bundle.getInt("value"));
        }

        if (bundle.getString("jid") == null) {
            Log.w(TAG, "onCreate: Missing jid value");
        } else {
            this.jid = bundle.getString("jid");
        }

        if (bundle.getString("namespace") == null) {
            Log.w(TAG, "onCreate: Missing namespace value");
        } else {
            this.namespace = bundle.getString("namespace");
        }

        final ActivityColorPicker selfRef = this;
        this.findViewById(R.id.widget_activity_color_picker_button_ok).setOnClickListener(v -> {
            final float[] hsv = new float[3];
            Color.colorToHSV(pickerView.getColor(), hsv);
            final HashMap<String, String> attributes = new HashMap<>();
            // colorToHSV yields hue in degrees from 0 to 360 and saturation and value from 0 to 1;
            // hue is scaled to the same 0 to 1 range, so 180 degrees is sent as "0.5".
            attributes.put("hue", String.valueOf(hsv[0] / 360f));
            attributes.put("saturation", String.valueOf(hsv[1]));
            attributes.put("value", String.valueOf(hsv[2]));
            // jid and namespace are still null here if their extras were missing.
            CardWidgetProvider.sendLocalBroadcast(selfRef, ActionType.SET, selfRef.jid, selfRef.namespace, "color", null, null, attributes);
            selfRef.finish();
        });

        this.findViewById(R.id.widget_activity_color_picker_button_cancel).setOnClickListener(v -> selfRef.finish());
    }
}
