/*
 * Lets the user pick a new state for a feature from the states listed in the intent, leaving out
 * the current one. The choice is sent as the "mode" attribute of a SET broadcast for the given
 * jid, namespace and feature. Raw state names are shown as translated labels, and a map from label
 * back to raw name carries the tapped choice to the broadcast.
 */
package com.pelvalin.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalin.widget.ActionType;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class ActivitySelection extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_selection);

        if (!"startNewActivity".equals(this.getIntent().getAction())) {
            this.finish();
        }
        final Intent intent = this.getIntent();
        final String jid = intent.getStringExtra("jid");
        final String feature = intent.getStringExtra("feature");
        final String namespace = intent.getStringExtra("namespace");
        final String currentState = intent.getStringExtra("value");

        // Keyed by translated label, so the list appears sorted by label; states that share a
        // label, such as two unrecognised ones both shown as the unknown-value label, collapse to
        // one entry holding the last raw value.
        final TreeMap<String, String> rawToTranslated = new TreeMap<>();
        for(final String value : intent.getStringArrayListExtra("featureStates")) {
            // With states away, stay and disarm and a current value of stay, only the labels for
            // away and disarm are offered.
            if (!value.equals(currentState)) {
                rawToTranslated.put(this.getApplicationContext().getString(this.getTranslatedStringId(value)), value);
            }
        }
        final ListView list = this.findViewById(R.id.activity_selection_view_list);
        final ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.selection_dialog_singlechoice, R.id.select_dialog_singlechoice_text, new ArrayList<>(rawToTranslated.keySet()));
        list.setAdapter(adapter);

        final ActivitySelection selfRef = this;
        list.setOnItemClickListener((parent, view, position, id) -> {
            final TextView itemTextView = view.findViewById(R.id.select_dialog_singlechoice_text);
            // The tapped row's label is looked up in the map to recover the raw state name sent to
            // the provider.
            final String key = String.valueOf(itemTextView.getText());
            final HashMap<String, String> attributes = new HashMap<>();
            attributes.put("mode", rawToTranslated.get(key));
            CardWidgetProvider.sendLocalBroadcast(selfRef, ActionType.SET, jid, namespace, feature, null, null, attributes);
            selfRef.finish();
        });
        this.findViewById(R.id.activity_selection_button_cancel).setOnClickListener(v -> selfRef.finish());
    }

    /**
     * Maps away, stay and disarm to their label resources; any other value gets the unknown-value
     * label.
     */
    private int getTranslatedStringId(final String value) {
        @StringRes final int resId;
        switch (value) {
            case "away":
                resId = R.string.label_state_away;
                break;
            case "stay":
                resId = R.string.label_state_stay;
                break;
            case "disarm":
                resId = R.string.label_state_disarm;
                break;
            default:
                resId = R.string.label_unknown_value;
                break;
        }
        return resId;
    }
}
