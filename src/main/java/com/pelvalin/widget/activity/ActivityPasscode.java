/*
 * Asks for a passcode and, on OK, searches the stored widget descriptions of the account named by
 * the username extra for features matching the jid and feature extras. It sends one SET broadcast
 * carrying the passcode for each match and then closes. An empty passcode or an account with no
 * stored descriptions leaves the dialog open; Cancel closes it without sending.
 */
package com.pelvalin.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelvalin.widget.ActionType;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.R;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.storage.Attributes;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;

import io.objectbox.relation.ToMany;

import java.util.HashMap;
import java.util.List;

public class ActivityPasscode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.widget_creator_editbox);

        // Only the startNewActivity action is expected; any other action schedules the activity to
        // finish.
        if (!"startNewActivity".equals(this.getIntent().getAction())) {
            this.finish();
        }
        final Intent intent = this.getIntent();
        final String jid = intent.getStringExtra("jid");
        final String feature = intent.getStringExtra("feature");
        final String namespace = intent.getStringExtra("namespace");
        final String username = intent.getStringExtra("username");

        final TextView title = this.findViewById(R.id.widget_editor_title);
        title.setText(R.string.label_enter_passcode);

        final ActivityPasscode selfRef = this;
        this.findViewById(R.id.widget_editor_button_cancel).setOnClickListener(v -> selfRef.finish());

        this.findViewById(R.id.widget_editor_button_ok).setOnClickListener(view -> {
            final String passCode = String.valueOf(((TextView)selfRef.findViewById(R.id.widget_editor_edit)).getText());
            if (TextUtils.isEmpty(passCode)) {
                return;
            }
            final List<WidgetDescription> descriptions = WidgetPersistency.loadWidgetDescriptions(username);
            if (descriptions == null || descriptions.isEmpty()) {
                return;
            }
            // Every description is scanned, so a feature stored under several descriptions
            // produces one broadcast per match.
            for (final WidgetDescription description : descriptions) {
                for (final WidgetFeature widgetFeature : description.getFeatures()) {
                    if (jid.equals(widgetFeature.getJid()) && widgetFeature.getFeature().equals(feature)) {
                        // The matched feature's stored attributes go along with the passcode as
                        // the broadcast's attribute map.
                        CardWidgetProvider.sendLocalBroadcast(selfRef, ActionType.SET, jid, namespace, feature, passCode, null, selfRef.toMap(widgetFeature.getAttributes()));
                    }
                }
            }
            // The activity closes after the scan even when no feature matched.
            selfRef.finish();
        });
    }

    @Nullable
    private HashMap<String, String> toMap(final ToMany<Attributes> toMany) {
        if (toMany == null) {
            return null;
        }
        final HashMap<String, String> map = new HashMap<>();
        for (final Attributes attributes : toMany) {
            map.put("attribute.key", attributes.value);
        }
        return map;
    }
}
