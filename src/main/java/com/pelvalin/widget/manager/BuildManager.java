/*
 * Builds the RemoteViews for card-style home screen widgets, one row per device feature, from
 * stored widget descriptions. buildWidgetViewIds first gives each feature a row layout type and a
 * slot index within that type. buildCardLayout later reads those values to pick numbered layout
 * and view resources, fills each row, passes it to UpdateManager to render its state, sorts the
 * rows and attaches them to the card container. Row taps are wired to broadcast PendingIntents
 * aimed at CardWidgetProvider, with extras that describe the feature and action. updateAppWidgets
 * and updateAppWidget drive this for each stored widget id, and WidgetPersistency both supplies
 * the descriptions and receives them back after rows are built.
 */
package com.pelvalin.widget.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.R;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless apart from the lazily created singleton, so the same instance can serve every widget
 * id; all per-widget data comes from WidgetPersistency or the call arguments.
 */
public class BuildManager {
    private static final String TAG = BuildManager.class.getName();

    /**
     * Action strings for broadcasts aimed at CardWidgetProvider; createIntent stamps every row
     * intent with the state-changed action.
     */
    public static final String ACTION_WIDGET_FEATURE_ALARM            = "com.pelvalin.widget.ALARM";
    public static final String ACTION_WIDGET_FEATURE_STATE_CHANGED    = "com.pelvalin.widget.WIDGET_FEATURE_STATE_CHANGED";

    /**
     * Extra keys written by createIntent; the receiver must read them with the same keys, and the
     * attribute argument travels under the namespace key rather than the attribute key.
     */
    public static final String KEY_INTENT_ATTRIBUTE                   = "attribute";
    public static final String KEY_INTENT_FEATURE                     = "feature";
    public static final String KEY_INTENT_FEATURE_VALUE               = "value";
    public static final String KEY_INTENT_JID                         = "jid";
    public static final String KEY_INTENT_NAMESPACE                   = "namespace";
    public static final String KEY_INTENT_FEATURE_STATES              = "featureStates";
    public static final String KEY_INTENT_PASSCODE                    = "passcode";
    public static final String KEY_INTENT_TYPE                        = "type";
    public static final String KEY_INTENT_USERNAME                    = "username";

    /**
     * Name fragments joined with a layout prefix and a slot index by getElementIdByString, e.g.
     * "label" becomes the view id card_item_setter_label_0 for the first setter row.
     */
    public static final String LAYOUT_ID_APPLY                        = "apply";
    public static final String LAYOUT_ID_BUTTON                       = "button";
    public static final String LAYOUT_ID_ERROR                        = "error";
    public static final String LAYOUT_ID_ERROR_CONTAINER              = "error_container";
    public static final String LAYOUT_ID_ERROR_MESSAGE                = "error_message";
    public static final String LAYOUT_ID_ERROR_MESSAGE_TEXT           = "error_message_text";
    public static final String LAYOUT_ID_LABEL                        = "label";
    public static final String LAYOUT_ID_NEGATIVE                     = "negative";
    public static final String LAYOUT_ID_POSITIVE                     = "positive";
    public static final String LAYOUT_ID_TIME                         = "time";
    public static final String LAYOUT_ID_VALUE                        = "value";

    /**
     * Each value is both the prefix of numbered row layout resources and the layout type stored on
     * a WidgetFeature by buildWidgetViewIds, which buildCardLayout switches on; renaming one
     * breaks both lookups.
     */
    public static final String LAYOUT_ITEM_BISTABLE                   = "card_item_bistable";
    public static final String LAYOUT_ITEM_BUTTON                     = "card_item_button";
    public static final String LAYOUT_ITEM_MONITORING                 = "card_item_monitoring";
    public static final String LAYOUT_ITEM_SETTER                     = "card_item_setter";
    public static final String LAYOUT_ITEM_SIMPLE                     = "card_item_simple";

    /**
     * Resource type names handed to Resources.getIdentifier, selecting view ids versus layout
     * files.
     */
    private static final String LAYOUT_ID_ID                          = "id";
    private static final String LAYOUT_ID_LAYOUT                      = "layout";

    /**
     * Joins prefix, element name and slot index into resource names.
     */
    private static final String SEPARATOR_UNDERSCORE                  = "_";

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static BuildManager instance;

    /**
     * Card container layout; its card_layout_features view receives all feature rows.
     */
    public static final int LAYOUT_FEATURE_CONTAINER                  = R.layout.card_layout;

    /**
     * Pairs a built row view with its parent container id and the keys the sort in buildCardLayout
     * uses: a numeric order and a text key that callers fill with the feature's label.
     */
    private class FeatureItem {
        private final RemoteViews   view;
        private final int           viewId;
        private final int           viewOrder;
        private final String        feature;

        FeatureItem(int viewId, RemoteViews view, int order, String feature) {
            this.view   = view;
            this.viewId = viewId;
            this.viewOrder  = order;
            this.feature    = feature;
        }

        int getViewId() {
            return viewId;
        }
        RemoteViews getView() {
            return view;
        }
        int getViewOrder() {
            return viewOrder;
        }
        String getFeature() {
            return feature;
        }
    }

    // Private constructor to prevent instantiation
    private BuildManager() {}

    /**
     * Lazily creates the shared instance on first use and returns the same object afterwards.
     */
    public static BuildManager getInstance() {
        // Return the instance
        if (instance == null) {
            // Create the instance
            instance = new BuildManager();
        }
        return instance;
    }

    /**
     * Assigns each feature a row layout type and a running index counted separately per type, in
     * list order, and returns the same description it was given. Example: features switch, camera,
     * enable, temperature get bistable 0, monitoring 0, bistable 1 and simple 0, so the enable row
     * later uses the card_item_bistable_1 resources. Throws IllegalArgumentException for a null
     * description.
     */
    public WidgetDescription buildWidgetViewIds(WidgetDescription description) throws IllegalArgumentException {
        if (description == null) { throw new IllegalArgumentException(); }

        int bistableCount   = 0;
        int buttonCount     = 0;
        int cameraCount     = 0;
        int setterCount     = 0;
        int simpleCount     = 0;

        // The features are changed in place, so the caller's description carries the new layout
        // values without copying.
        List<WidgetFeature> features = description.getFeatures();

        for (int i = 0; i < features.size(); i++) {
            WidgetFeature feature = features.get(i);
            // Feature names not listed here fall to the simple row; adding a name to a group moves
            // it to that group's numbered resources and shifts the indexes of later features in
            // both groups.
            switch (feature.getFeature()) {
                case "camera":
                    feature.setLayoutType(LAYOUT_ITEM_MONITORING);
                    feature.setLayoutIndex(cameraCount);
                    cameraCount++;

                    break;
                case "enable":
                case "switch":
                case "open-close":
                    feature.setLayoutType(LAYOUT_ITEM_BISTABLE);
                    feature.setLayoutIndex(bistableCount);
                    bistableCount++;

                    break;
                case "arm":
                case "reset":
                case "trigger":
                case "color":
                    feature.setLayoutType(LAYOUT_ITEM_BUTTON);
                    feature.setLayoutIndex(buttonCount);
                    buttonCount++;

                    break;
                case "demand-dim":
                case "demand-temperature":
                case "dim-step":
                case "fan":
                    feature.setLayoutType(LAYOUT_ITEM_SETTER);
                    feature.setLayoutIndex(setterCount);
                    setterCount++;

                    break;
                // Catch-all group: any unrecognised feature name becomes a simple row.
                default:
                    feature.setLayoutType(LAYOUT_ITEM_SIMPLE);
                    feature.setLayoutIndex(simpleCount);
                    simpleCount++;
            }
        }


        // Returned for chaining; the caller still has to persist it for buildCardLayout to see the
        // assignments.
        return description;
    }

    /**
     * Builds the whole card for one widget id and pushes it to the home screen. The application
     * context is used for building so the views and PendingIntents do not hold the caller's
     * context. When buildCardLayout returns null because no description is stored for the id, the
     * widget is left as it was.
     */
    public void updateAppWidget(Context context, int appWidgetId, String label, Bitmap bitmap, @Nullable String userName) {
        Log.d(TAG, "[updateAppWidget]");
        // Create an AppWidgetManager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Get the application context
        Context appContext = context.getApplicationContext();
        // Build the card layout for the application
        RemoteViews views = buildCardLayout(appContext, appWidgetId, label, bitmap, userName);

        // Bail if the views is null
        if (views == null) { return; }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Refreshes every widget stored for the given user. Each description may be bound to several
     * widget ids, and each id is updated separately with the description's title and icon; a null
     * or empty list does nothing.
     */
    public void updateAppWidgets(Context context, String userName) {
        // Get a list of widgets being managed from persistent storage
        List<WidgetDescription> widgets = WidgetPersistency.loadWidgetDescriptions(userName);

        // Nothing stored for this user, so there are no widgets to refresh.
        if ((widgets == null) || widgets.isEmpty()) {
            return;
        }

        Bitmap iconBitmap;
        byte[] iconBytes;

        // The icon is decoded again for every widget id of the same description, so each update
        // gets its own Bitmap.
        for (WidgetDescription widget : widgets) {
            for (WidgetID widgetId : widget.getWidgetIds()) {
                iconBytes = widget.getIconByteArray();
                // A missing or empty icon array yields a null bitmap, which buildCardLayout turns
                // into a hidden icon view.
                if ((iconBytes != null) && (iconBytes.length != 0)) {
                    iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                } else {
                    iconBitmap = null;
                }

                updateAppWidget(context, widgetId.getWidgetId(), widget.getTitle(), iconBitmap, userName);
            }
        }
    }

    /**
     * Convenience overload for rows that send no list of feature states; it passes null for that
     * extra.
     */
    static PendingIntent createPendingIntent(Context context, String jid, String feature, String attribute, String value, UpdateManager.IntentType type, String userName) {
        return createPendingIntent(context, jid, feature, attribute, value, type, null, userName);
    }

    /**
     * Wraps createIntent in a broadcast PendingIntent. Every call uses request code 0, so rows are
     * told apart only by the intent's data URI built in createIntent; FLAG_UPDATE_CURRENT replaces
     * the extras of a matching pending intent instead of keeping the old ones.
     */
    static PendingIntent createPendingIntent(Context context, String jid, String featureName, String attribute, String value, UpdateManager.IntentType type, ArrayList<String> featureStates, String userName) {
        return PendingIntent
                .getBroadcast(context,
                        0,
                        createIntent(context, jid, featureName, attribute, value, type, featureStates, userName),
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Resolves a view id named prefix_element_index, e.g. ("card_item_button", "label", 2) looks
     * up card_item_button_label_2 in this package. getIdentifier returns 0 when no such resource
     * exists, which callers treat as a missing slot.
     */
    static int getElementIdByString(Context context, String layout, String string, int num) {
        return context
                .getResources()
                .getIdentifier(layout
                                + SEPARATOR_UNDERSCORE
                                + string
                                + SEPARATOR_UNDERSCORE
                                + num,
                        LAYOUT_ID_ID,
                        context.getPackageName());
    }

    /**
     * Builds the explicit broadcast that a tapped row sends back to CardWidgetProvider with the
     * user, device jid, feature, attribute, value, intent type and optional state list.
     */
    private static Intent createIntent(Context context, String jid, String feature, String attribute, String value, UpdateManager.IntentType type, ArrayList<String> featureStates, String userName) {
        Intent intent = new Intent(context, CardWidgetProvider.class);
        intent.setAction(ACTION_WIDGET_FEATURE_STATE_CHANGED);
        intent.putExtra(KEY_INTENT_USERNAME,                userName);
        intent.putExtra(KEY_INTENT_JID,                     jid);
        intent.putExtra(KEY_INTENT_FEATURE,                 feature);
        intent.putExtra(KEY_INTENT_NAMESPACE,               attribute);
        intent.putExtra(KEY_INTENT_FEATURE_VALUE,           value);
        // The type is sent as its ordinal, so the receiver must map it back by position;
        // reordering UpdateManager.IntentType constants changes the meaning of intents already
        // handed to widgets.
        intent.putExtra(KEY_INTENT_TYPE,                    type.ordinal());
        intent.putExtra(KEY_INTENT_FEATURE_STATES,          featureStates);
        // PendingIntent matching ignores extras, so the intent is encoded into its own data URI;
        // intents whose encoded extras differ then become separate PendingIntents instead of
        // sharing request code 0 and overwriting each other.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        return intent;
    }

    /**
     * Resolves a layout resource named prefix_index, e.g. ("card_item_simple", 3) finds
     * card_item_simple_3; returns 0 when that slot has no layout.
     */
    private static int getLayoutIdByString(Context context, String layout, int num) {
        return context
                .getResources()
                .getIdentifier(layout + SEPARATOR_UNDERSCORE + num,
                        LAYOUT_ID_LAYOUT,
                        context.getPackageName());
    }

    /**
     * Builds a two-state row in slot index, showing the feature label and the captions for both
     * states, then lets UpdateManager render the current state. Returns null when any of the
     * slot's layout or view resources is missing, so features beyond the number of bistable slots
     * get no row.
     */
    private RemoteViews buildBistableItem(Context context, WidgetFeature widgetFeature, int index, String stateOn, String stateOff, String userName) {
        int         layoutId    = getLayoutIdByString(context, LAYOUT_ITEM_BISTABLE, index);
        int         labelId     = getElementIdByString(context, LAYOUT_ITEM_BISTABLE, LAYOUT_ID_LABEL,    index);
        int         positiveId  = getElementIdByString(context, LAYOUT_ITEM_BISTABLE, LAYOUT_ID_POSITIVE, index);
        int         negativeId  = getElementIdByString(context, LAYOUT_ITEM_BISTABLE, LAYOUT_ID_NEGATIVE, index);
        int         errorId     = getElementIdByString(context, LAYOUT_ITEM_BISTABLE, LAYOUT_ID_ERROR,    index);
        RemoteViews views;

        // All five resources must exist for this slot; getIdentifier yields 0 for any missing one.
        if ((layoutId > 0) && (labelId > 0) && (positiveId > 0) && (negativeId > 0) && (errorId > 0)) {
            views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(labelId,     widgetFeature.getLabel());
            views.setTextViewText(positiveId,  stateOn);
            views.setTextViewText(negativeId,  stateOff);

            // Attach an on-click listener to the error view
            views.setOnClickPendingIntent(errorId,
                    createPendingIntent(context,
                            widgetFeature.getJid(),
                            widgetFeature.getFeature(),
                            widgetFeature.getNamespace(),
                            userName,
                            UpdateManager.IntentType.ALERT,
                            userName));
        } else {
            return null;
        }

        // UpdateManager sets the row's current state, failure display and last update time; false
        // is passed in the same position for every row type built here, and its result is the view
        // that is returned.
        return UpdateManager
                .getInstance()
                .updateBistableItemState(context,
                        views,
                        index,
                        widgetFeature.getJid(),
                        widgetFeature.getFeature(),
                        widgetFeature.getNamespace(),
                        widgetFeature.getState(),
                        widgetFeature.getIsFailed(),
                        widgetFeature.getLastUpdateTime(),
                        false,
                        widgetFeature.getAlertMessage(),
                        userName);
    }

    /**
     * Builds a one-button row whose button shows the given text in upper case, then lets
     * UpdateManager render its state. Returns null when the slot's layout, label, button or error
     * view is missing.
     */
    private RemoteViews buildButtonItem(Context context, WidgetFeature widgetFeature, int index, String text, String userName) {
        int         layoutId    = getLayoutIdByString(context, LAYOUT_ITEM_BUTTON, index);
        int         labelId     = getElementIdByString(context, LAYOUT_ITEM_BUTTON, LAYOUT_ID_LABEL,    index);
        int         buttonId    = getElementIdByString(context, LAYOUT_ITEM_BUTTON, LAYOUT_ID_BUTTON,   index);
        int         errorId     = getElementIdByString(context, LAYOUT_ITEM_BUTTON, LAYOUT_ID_ERROR,    index);
        RemoteViews views;

        if ((layoutId > 0) && (labelId > 0) && (buttonId > 0) && (errorId > 0)) {
            views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(labelId,  widgetFeature.getLabel());
            // text must not be null here; buildCardLayout passes either a string resource or the
            // feature label.
            views.setTextViewText(buttonId, text.toUpperCase());

            // Attach a click listener to the error view
            views.setOnClickPendingIntent(errorId,
                    createPendingIntent(context,
                            widgetFeature.getJid(),
                            widgetFeature.getFeature(),
                            widgetFeature.getNamespace(),
                            text,
                            UpdateManager.IntentType.ALERT,
                            userName));
        } else {
            return null;
        }

        // Unlike the bistable call, no feature state is passed and the extra argument is null.
        return UpdateManager
                .getInstance()
                .updateButtonItemState(context,
                        views,
                        index,
                        widgetFeature.getJid(),
                        widgetFeature.getFeature(),
                        widgetFeature.getNamespace(),
                        widgetFeature.getIsFailed(),
                        widgetFeature.getLastUpdateTime(),
                        false,
                        widgetFeature.getAlertMessage(),
                        null,
                        userName);
    }

    /**
     * Assembles the full card: header label and icon, then one row per stored feature, ordered and
     * attached to card_layout_features. Returns null when no description is stored for
     * appWidgetId. Rows are built from the layout type and index set by buildWidgetViewIds, so
     * that must have run and been saved first.
     */
    private RemoteViews buildCardLayout(Context context, int appWidgetId, String label, @Nullable Bitmap bitmap, String userName) {
        Log.d(TAG, "[buildCardLayout]");

        // A fresh container is built on each call; clearing card_layout_features keeps rows from
        // stacking when the update is applied to an existing widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUT_FEATURE_CONTAINER);
        views.removeAllViews(R.id.card_layout_features);

        views.setTextViewText(R.id.card_layout_label, label);
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.card_layout_icon, bitmap);
            views.setViewVisibility(R.id.card_layout_icon, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.card_layout_icon, View.GONE);
        }

        // The description is read again here by widget id, so the rows reflect what was last
        // saved, not the list updateAppWidgets loaded.
        WidgetDescription widgetDescriptor = WidgetPersistency.getWidgetDescriptorByWidgetId(appWidgetId);
        if (widgetDescriptor == null) {
            // Log an error
            Log.w(TAG, "[buildCardLayout] The widgetDescription is null.");

            // Exit building the view
            return null;
        }

        // Get the list of features available for the widget
        List<WidgetFeature> features = widgetDescriptor.getFeatures();
        // Rows are collected first and sorted before any is added, because RemoteViews shows
        // children in the order they are added.
        List<FeatureItem> featureViews = new ArrayList<>();

        for (int i = 0; i < features.size(); i++) {
            WidgetFeature feature = features.get(i);

            int         featureViewId = 0;
            RemoteViews featureView   = null;
            FeatureItem featureItem;

            // Determine what the item view should be based on the layout type
            switch (feature.getLayoutType()) {
                // The bistable group picks captions by feature name; a bistable feature with a
                // name not listed falls back to a simple row.
                case LAYOUT_ITEM_BISTABLE:
                    switch (feature.getFeature()) {
                        case "open-close":
                            featureViewId   = R.id.card_layout_features;
                            featureView     = buildBistableItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    context.getString(R.string.label_open),
                                    context.getResources().getString(R.string.label_close),
                                    userName);
                            break;

                        case "switch":
                            featureViewId   = R.id.card_layout_features;
                            featureView     = buildBistableItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    context.getString(R.string.label_on),
                                    context.getResources().getString(R.string.label_off),
                                    userName);
                            break;

                        case "enable":
                            featureViewId   = R.id.card_layout_features;
                            featureView     = buildBistableItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    context.getString(R.string.label_enable),
                                    context.getResources().getString(R.string.label_disable),
                                    userName);
                            break;

                        // Reached only for a bistable layout type with an unlisted feature name.
                        default:

                            featureViewId   = R.id.card_layout_features;
                            featureView     = buildSimpleItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    userName);

                            break;
                    }

                    break;

                // Button rows always start without a failure display; the cleared flag is saved
                // with the description below.
                case LAYOUT_ITEM_BUTTON:
                    feature.setFailed(false);
                    switch (feature.getFeature()) {
                        case "trigger":
                            featureViewId = R.id.card_layout_features;
                            featureView = buildButtonItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    context.getString(R.string.label_trigger),
                                    userName);

                            break;

                        case "reset":
                            featureViewId = R.id.card_layout_features;
                            featureView = buildButtonItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    context.getString(R.string.label_reset),
                                    userName);

                            break;

                        default:
                            featureViewId = R.id.card_layout_features;
                            featureView   = buildButtonItem(context,
                                    feature,
                                    feature.getLayoutIndex(),
                                    feature.getLabel(),
                                    userName);
                    }

                    break;

                // Camera rows bypass the shared add step below and get a fixed sort order of 1
                // instead of the feature's own order.
                case LAYOUT_ITEM_MONITORING:
                    feature.setFailed(false);

                    // buildMonitoringItem can return null when the slot's resources are missing,
                    // and this item is added without the null check used for other rows.
                    featureItem = new FeatureItem(R.id.card_layout_features,
                            buildMonitoringItem(context, feature, feature.getLayoutIndex(), userName),
                            1,
                            feature.getLabel());
                    featureViews.add(featureItem);

                    break;

                // Setter rows take no captions; UpdateManager fills in their controls.
                case LAYOUT_ITEM_SETTER:
                    featureViewId   = R.id.card_layout_features;
                    featureView     = buildSetterItem(context,
                            feature,
                            feature.getLayoutIndex(),
                            userName);

                    break;

                // Features with the simple type or any unrecognised type get a simple row.
                case LAYOUT_ITEM_SIMPLE:
                default:
                    featureViewId   = R.id.card_layout_features;
                    featureView     = buildSimpleItem(context,
                            feature,
                            feature.getLayoutIndex(),
                            userName);

                    break;
            }

            // Monitoring items were already added above
            if ((featureViewId != 0) && (featureView != null)) {
                // Both conditions hold only when a builder ran and found all its resources; a null
                // row is skipped rather than added.
                featureItem = new FeatureItem(R.id.card_layout_features,
                        featureView,
                        feature.getFeatureOrder(),
                        feature.getLabel());
                featureViews.add(featureItem);
            }

            // Saved once per feature so changes such as the cleared failure flag on buttons and
            // camera rows are kept for the next build.
            WidgetPersistency.saveWidgetDescription(widgetDescriptor);
        }

        // Orders rows by their order value, with labels breaking ties when both orders are zero.
        // Example: orders 0, 1 and 2 sort as 0, 1, 2; two rows with order 0 labelled "Lamp" and
        // "Door" sort as Door, Lamp.
        Collections.sort(featureViews, (fv1, fv2) -> {
            // Labels decide only when both orders are zero; two rows with equal nonzero orders
            // compare as equal and keep their build order, since Collections.sort is stable.
            if ((fv1.getViewOrder() == 0) && (fv2.getViewOrder() == 0)) {
                return fv1.getFeature().compareTo(fv2.getFeature());
            } else {
                // Orders are subtracted directly, so a lower order sorts first; a zero-order row
                // therefore precedes the camera row of order 1.
                return (fv1.getViewOrder() - fv2.getViewOrder());
            }
        });

        // Add the views to the remote layout
        for (FeatureItem item : featureViews) {
            views.addView(item.getViewId(), item.getView());
        }

        // Return the views with the features added
        return views;
    }

    /**
     * Builds a camera row with a play button that sends a PLAY_VIDEO intent for the "camera"
     * feature with no jid, then lets UpdateManager render failure and alert state. Returns null
     * when the slot's layout, label, button or error view is missing.
     */
    private RemoteViews buildMonitoringItem(Context context, WidgetFeature widgetFeature, int index, String userName) {
        int         layoutId    = getLayoutIdByString(context, LAYOUT_ITEM_MONITORING, index);
        int         labelId     = getElementIdByString(context, LAYOUT_ITEM_MONITORING, LAYOUT_ID_LABEL,    index);
        int         buttonId    = getElementIdByString(context, LAYOUT_ITEM_MONITORING, LAYOUT_ID_BUTTON,   index);
        int         errorId     = getElementIdByString(context, LAYOUT_ITEM_MONITORING, LAYOUT_ID_ERROR,    index);
        RemoteViews views;

        if ((layoutId > 0) && (labelId > 0) && (buttonId > 0) && (errorId > 0)) {
            views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(labelId,  widgetFeature.getLabel());
            // The button shows a fixed play caption, not the feature's state.
            views.setTextViewText(buttonId, context.getString(R.string.label_video_play));

            // Attach an on-click listener to the play button view
            views.setOnClickPendingIntent(buttonId,
                    createPendingIntent(context,
                            null,
                            "camera",
                            widgetFeature.getNamespace(),
                            userName,
                            UpdateManager.IntentType.PLAY_VIDEO,
                            userName));
        } else {
            return null;
        }

        // Only failure and alert details are passed on; camera rows carry no device state or
        // update time.
        return UpdateManager
                .getInstance()
                .updateMonitoringItemState(context,
                        views,
                        index,
                        widgetFeature.getIsFailed(),
                        false,
                        widgetFeature.getAlertMessage());
    }

    /**
     * Builds a setter row with the feature label, then lets UpdateManager render its value
     * controls, state and alert. Needs only the layout, label and error view of the slot; returns
     * null otherwise.
     */
    private RemoteViews buildSetterItem(Context context, WidgetFeature widgetFeature, int index, String userName) {
        int         layoutId    = getLayoutIdByString(context, LAYOUT_ITEM_SETTER, index);
        int         labelId     = getElementIdByString(context, LAYOUT_ITEM_SETTER, LAYOUT_ID_LABEL,    index);
        int         errorId     = getElementIdByString(context, LAYOUT_ITEM_SETTER, LAYOUT_ID_ERROR,    index);
        RemoteViews views;

        // Only three resources are checked here; any other views the setter layout holds are left
        // to UpdateManager.
        if ((layoutId > 0) && (labelId > 0) && (errorId > 0)) {
            views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(labelId,  widgetFeature.getLabel());

            // Attach an on click listener to the error view
            views.setOnClickPendingIntent(errorId, createPendingIntent(context,
                            widgetFeature.getJid(),
                            widgetFeature.getFeature(),
                            widgetFeature.getNamespace(),
                            userName,
                            UpdateManager.IntentType.ALERT,
                            userName));
        } else {
            return null;
        }

        // This is the only row type that also passes whether the alert is showing.
        return UpdateManager
                .getInstance()
                .updateSetterItemState(context,
                        views,
                        index,
                        widgetFeature.getJid(),
                        widgetFeature.getFeature(),
                        widgetFeature.getNamespace(),
                        widgetFeature.getState(),
                        widgetFeature.getIsFailed(),
                        widgetFeature.getLastUpdateTime(),
                        false,
                        widgetFeature.getAlertShowing(),
                        widgetFeature.getAlertMessage(),
                        userName);
    }

    /**
     * Builds the fallback row showing the feature label, with UpdateManager rendering its state
     * text. Returns null when the slot's layout, label or error view is missing.
     */
    private RemoteViews buildSimpleItem(Context context, WidgetFeature widgetFeature, int index, String userName) {
        int         layoutId    = getLayoutIdByString(context, LAYOUT_ITEM_SIMPLE, index);
        int         labelId     = getElementIdByString(context, LAYOUT_ITEM_SIMPLE, LAYOUT_ID_LABEL,    index);
        int         errorId     = getElementIdByString(context, LAYOUT_ITEM_SIMPLE, LAYOUT_ID_ERROR,    index);
        RemoteViews views;

        // Simple slots are numbered on their own, so a description with more simple features than
        // simple layouts drops the extra rows.
        if ((layoutId > 0) && (labelId > 0) && (errorId > 0)) {
            views = new RemoteViews(context.getPackageName(), layoutId);

            views.setTextViewText(labelId,  widgetFeature.getLabel());

            // Attach an on click listener to the error view
            views.setOnClickPendingIntent(errorId, createPendingIntent(context,
                            widgetFeature.getJid(),
                            widgetFeature.getFeature(),
                            widgetFeature.getNamespace(),
                            userName,
                            UpdateManager.IntentType.ALERT,
                            userName));
        } else {
            return null;
        }

        // Unlike the bistable and setter calls, no namespace is passed for simple rows.
        return UpdateManager
                .getInstance()
                .updateSimpleItemState(context,
                        views,
                        index,
                        widgetFeature.getJid(),
                        widgetFeature.getFeature(),
                        widgetFeature.getState(),
                        widgetFeature.getIsFailed(),
                        widgetFeature.getLastUpdateTime(),
                        false,
                        widgetFeature.getAlertMessage(),
                        null,
                        userName);
    }
}
