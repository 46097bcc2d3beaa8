/*
 * Turns stored widget feature state into RemoteViews and pushes partial updates to home-screen app
 * widgets. A FeatureUpdater subclass does its work while being constructed. It loads a user's
 * widget descriptions, finds features whose jid and feature name match, and lets updateFeature
 * change them. It then persists each changed feature and calls updateWidgetsFeatureState. That
 * method picks a per-layout routine through updateItemState. Each routine resolves view ids by
 * layout name, element name and index, then sets colours, texts, visibility and click intents.
 * Static helpers format raw values with units and timestamps; the class shares one lazily created
 * instance and one DecimalFormat.
 */
package com.pelvalin.widget.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.R;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.storage.Attributes;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import io.objectbox.relation.ToMany;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no per-widget state; every update rebuilds a fresh RemoteViews from the WidgetFeature
 * passed in, so results depend only on stored data and the clock.
 */
public class UpdateManager {
    private static final String TAG = UpdateManager.class.getName();

    /**
     * Method names given to RemoteViews.setInt, which calls the setter of that name on the target
     * view; they must match View method names exactly or the remote update fails.
     */
    private static final String METHOD_NAME_BACKGROUND_COLOR = "setBackgroundColor";
    private static final String METHOD_NAME_BACKGROUND_RESOURCE = "setBackgroundResource";

    /**
     * SimpleDateFormat patterns: timeToLabel uses the time-only pattern for timestamps from today
     * and the date-only one for any other day.
     */
    private static final String TIMESTAMP_TODAY_HERMESS_WIDGET = "HH:mm:ss";
    private static final String TIMESTAMP_YESTERDAY_HERMESS_WIDGET = "yyyy.MM.dd";
    private static final String TIMESTAMP_LONG_HERMESS_WIDGET = "HH:mm:ss / yyyy.MM.dd";

    /**
     * Keeps at most two decimals and drops trailing zeros, so 21.456 becomes "21.46" and 20.0
     * becomes "20"; the decimal separator follows the default locale.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Unit suffixes appended after formatting; all but the percent sign start with a space so the
     * number and unit are separated.
     */
    private static final String SYMBOL_ENERGY = " kWh";
    private static final String SYMBOL_LUX = " lux";
    private static final String SYMBOL_PASCAL = " Pa";
    private static final String SYMBOL_POWER = " W";
    private static final String SYMBOL_CELSIUS = " \u2103";
    private static final String SYMBOL_SPEED = " m/s";
    private static final String SYMBOL_PERCENT = "%";

    /**
     * Value text size in sp for the simple layout; it is reapplied on every update because the
     * attribute path shrinks the value to 13 sp.
     */
    private static final byte DEFAULT_TEXT_SIZE = 22;

    /**
     * Delay in milliseconds (30 s) between drawing a trigger or event highlight and the alarm
     * broadcast scheduled for it.
     */
    private static final int ALARM_AT_MILLIS = 30 * 1000;

    private static UpdateManager instance;

    /**
     * Created on first call and reused afterwards; callers inside this class also reach the shared
     * instance through here.
     */
    public static UpdateManager getInstance() {
        if(instance == null) {
            instance = new UpdateManager();
        }

        return instance;
    }

    private UpdateManager() {
        // private constructor
    }

    /**
     * Performing an update means constructing a subclass: the constructor walks the user's widgets
     * and calls updateFeature for each matching feature. Because updateFeature runs from this
     * constructor, it runs before any subclass field initializers or constructor body, so it must
     * not depend on them.
     */
    public abstract static class FeatureUpdater {
        protected FeatureUpdater(Context context, String jid, String feature,
                                 @NonNull String username) {
            // A null or empty list means the user has no widgets and the constructor does nothing.
            List<WidgetDescription> widgets = WidgetPersistency.loadWidgetDescriptions(username);
            if(widgets != null && !widgets.isEmpty()) {
                for(WidgetDescription widgetDescription : widgets) {
                    boolean shouldUpdate = false;
                    // The same jid and feature may appear in several descriptions and more than
                    // once in one; every occurrence is checked and may be updated.
                    for(int i = 0; i < widgetDescription.getFeatures().size(); i++) {
                        WidgetFeature lambdaDescription =
                                widgetDescription.getFeatures().get(i);
                        // Reset for each feature so a true result from an earlier feature does not
                        // trigger a save and redraw of a non-matching one.
                        shouldUpdate = false;
                        if(jid.equals(lambdaDescription.getJid())
                                && feature.equals(lambdaDescription.getFeature())) {
                            // updateFeature decides whether the feature changed; only a true
                            // result leads to persisting and redrawing.
                            shouldUpdate = updateFeature(lambdaDescription);
                        }

                        if(shouldUpdate) {
                            // Writes pending changes of the features relation, then saves the
                            // feature entity itself, and only then redraws every widget id
                            // attached to this description, so the view shows what was stored.
                            widgetDescription.getFeatures().applyChangesToDb();
                            WidgetPersistency.saveFeatureDescription(lambdaDescription);
                            UpdateManager.getInstance().updateWidgetsFeatureState(
                                    context,
                                    widgetDescription.getWidgetIds(),
                                    lambdaDescription,
                                    username);
                        }
                    }
                }
            }
        }

        /**
         * Mutates the passed feature in place and returns true when it must be saved and redrawn;
         * returning false leaves storage and widgets untouched.
         */
        public abstract boolean updateFeature(WidgetFeature featureDescription);
    }

    /**
     * Converts a raw value into display text chosen by feature name. Null or empty input returns
     * String.valueOf(value), so null becomes "null" and "" stays "". Numeric cases parse the
     * string and throw NumberFormatException on non-numeric input, which is not caught here. For
     * example, temperature "21.456" yields "21.46" plus the Celsius suffix.
     */
    public static String formatFeatureValue(Context context, String feature, String value) {
        if(TextUtils.isEmpty(value)) {
            return String.valueOf(value);
        }

        // Switching on a null feature throws NullPointerException before any case is matched.
        switch (feature) {
            case "temperature":
            case "demand-temperature":
                return temperatureToLabel(value);
            case "speed":
                return floatToSpeed(value);
            case "pressure":
                return floatToPascal(value);
            case "energy":
                return floatToKWh(value);
            case "power":
                return floatToPower(value);
            case "lux":
                return floatToLux(value);
            // These values are treated as fractions: "0.5" becomes "50%".
            case "dim":
            case "demand-dim":
            case "dim-step":
            case "fan":
            case "battery":
                return floatToPercent(value);
            // Only the exact lowercase value matches; any other value, including an unknown one,
            // shows the closed, inactive or not-occupied label.
            case "window-door":
                return "open".equals(value) ? context.getString(R.string.label_open) :
                        context.getString(R.string.label_closed);
            case "trigger":
            case "state":
                return "active".equals(value) ? context.getString(R.string.label_active) :
                        context.getString(R.string.label_inactive);
            // These three cases return marker strings rather than labels; updateBistableItemState
            // compares the stored state against the same markers to choose which button is
            // highlighted.
            case "enable":
                return "enable".equals(value) ? "WidgetFeature.VALUE_POSITIVE" :
                        "WidgetFeature.VALUE_NEGATIVE";
            case "switch":
                return "on".equals(value) ? "WidgetFeature.VALUE_POSITIVE" :
                        "WidgetFeature.VALUE_NEGATIVE";
            case "open-close":
                return "open".equals(value) ? "WidgetFeature.VALUE_POSITIVE" :
                        "WidgetFeature.VALUE_NEGATIVE";
            case "occupancy":
                return "occupied".equals(value) ? context.getString(R.string.label_occupied) :
                        context.getString(R.string.label_not_occupied);
            // Features without a case are shown unchanged.
            default:
                return value;
        }
    }

    /**
     * Resets all widgets of a passed user to their default state.
     *
     * @param context application context
     * @param statusMessage message to display
     * @param username hermess account
     */
    public void resetWidgetsToInitialState(Context context, String statusMessage,
                                           String username) {
        // Only descriptions with at least one widget id are touched; for each of their features
        // the failed flag is set, the alert is hidden but its message replaced, and the feature is
        // persisted and redrawn in turn. Descriptions without widget ids are neither saved nor
        // redrawn.
        Log.d(TAG, "[resetWidgetsToInitialState]");
        List<WidgetDescription> widgets =
                WidgetPersistency.loadWidgetDescriptions(username);
        if(widgets != null && !widgets.isEmpty()) {
            for(WidgetDescription widgetDescription : widgets) {
                if(widgetDescription.getWidgetIds().size() > 0) {
                    for(WidgetFeature lambdaDescription : widgetDescription.getFeatures()) {
                        lambdaDescription.setFailed(true);
                        lambdaDescription.setAlertShowing(false);
                        lambdaDescription.setAlertMessage(statusMessage);
                        // Called once per feature rather than once per description, so each
                        // feature is written before its widgets are redrawn.
                        widgetDescription.getFeatures().applyChangesToDb();
                        WidgetPersistency.saveFeatureDescription(lambdaDescription);

                        getInstance().updateWidgetsFeatureState(
                                context,
                                widgetDescription.getWidgetIds(),
                                lambdaDescription,
                                username);
                    }
                }
            }
        }
    }

    /**
     * Replaces the feature list of every widget in the description with a single deleted-warning
     * text; the partial update leaves other parts of the widget layout as they were.
     */
    public void setWidgetToDeletedState(Context context, WidgetDescription widgetDescription) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                BuildManager.LAYOUT_FEATURE_CONTAINER);
        // Child rows added earlier are removed before the container is hidden, so a later rebuild
        // starts from an empty container.
        views.removeAllViews(R.id.card_layout_features);
        views.setViewVisibility(R.id.card_layout_features, View.GONE);
        views.setViewVisibility(R.id.card_layout_empty, View.VISIBLE);
        views.setTextViewText(R.id.card_layout_empty,
                context.getString(R.string.warning_widget_deleted));
        views.setTextColor(R.id.card_layout_empty,
                ContextCompat.getColor(context, R.color.ink75));

        // The same RemoteViews is applied to each id, so all copies of the widget show the same
        // warning.
        for(WidgetID widget : widgetDescription.getWidgetIds()) {
            AppWidgetManager
                    .getInstance(context)
                    .partiallyUpdateAppWidget(widget.getWidgetId(), views);
        }
    }

    /**
     * Builds one RemoteViews that holds only the changes for this feature's row and merges it into
     * each widget with a partial update.
     */
    public void updateWidgetsFeatureState(Context context, List<WidgetID> widgetIds,
                                          WidgetFeature widgetFeature,
                                          String username) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // When the temporary-value flag is set, the locally adjusted value is drawn instead of the
        // last reported state; the same flag is also passed on so the setter layout can show its
        // apply control.
        RemoteViews views = updateItemState(
                context,
                new RemoteViews(context.getPackageName(), BuildManager.LAYOUT_FEATURE_CONTAINER),
                widgetFeature.getLayoutType(),
                widgetFeature.getLayoutIndex(),
                widgetFeature.getJid(),
                widgetFeature.getFeature(),
                widgetFeature.getNamespace(),
                widgetFeature.isUseTemporaryValue() ?
                        widgetFeature.getTemporaryValue() : widgetFeature.getState(),
                widgetFeature.getIsFailed(),
                widgetFeature.getAlertShowing(),
                widgetFeature.getAlertMessage(),
                widgetFeature.getLastUpdateTime(),
                widgetFeature.isUseTemporaryValue(),
                widgetFeature.getAttributes(),
                username);
        // The same views object is applied to every widget id showing this description.
        for(WidgetID widgetId : widgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(widgetId.getWidgetId(), views);
        }
    }

    /**
     * Compares year and day of year in the default time zone: a timestamp from earlier today is
     * shown as time only, such as "09:05:30", while any other day, past or future, is shown as
     * date only. A null date or a formatting exception yields an empty string, and Locale.ENGLISH
     * keeps the digits ASCII.
     */
    public static String timeToLabel(@Nullable Date date) {
        if (date == null) {
            return "";
        }

        Calendar now = Calendar.getInstance();

        Calendar lastValueCalendar = Calendar.getInstance();
        lastValueCalendar.setTime(date);

        if (now.get(Calendar.YEAR) == lastValueCalendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == lastValueCalendar.get(Calendar.DAY_OF_YEAR)) {
            try {
                return new SimpleDateFormat(TIMESTAMP_TODAY_HERMESS_WIDGET, Locale.ENGLISH)
                        .format(date);
            } catch (NullPointerException | IllegalArgumentException e) {
                return "";
            }
        } else {
            try {
                return new SimpleDateFormat(TIMESTAMP_YESTERDAY_HERMESS_WIDGET, Locale.ENGLISH)
                        .format(date);
            } catch (NullPointerException | IllegalArgumentException e) {
                return "";
            }
        }
    }

    /**
     * Draws a two-button on/off row. All seven view ids are resolved first; if any is missing (id
     * 0 or below) the method returns null before changing anything. In the non-failed case, value
     * is compared with the marker strings from formatFeatureValue; a value matching neither leaves
     * colours and backgrounds as they were, and only the time, click intents and alert are
     * updated.
     */
    RemoteViews updateBistableItemState(Context context, RemoteViews views, int index,
                                                String jid,
                                                String feature,
                                                String namespace,
                                                String value,
                                                boolean isFailed,
                                                String lastUpdateTime,
                                                boolean alertShowing,
                                                String alertMessage,
                                                String username) {

        int labelId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "label", index);
        int timeId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "time", index);
        int positiveId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "positive", index);
        int negativeId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "negative", index);
        int errorContainerId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "error_container", index);
        int errorMessageId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "error_message", index);
        int errorMessageTextId = BuildManager.getElementIdByString(context,
                "card_item_bistable", "error_message_text", index);

        if(labelId <= 0 ||
                timeId <= 0 ||
                positiveId <= 0 ||
                negativeId <= 0 ||
                errorContainerId <= 0 ||
                errorMessageId <=0 ||
                errorMessageTextId <= 0) {
            return null;
        }

        // The time text is not refreshed here, so a failed row keeps whatever time it last showed.
        if(isFailed) {
            // if is failed set everything to red
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.red));

            views.setTextColor(negativeId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(positiveId,
                    ContextCompat.getColor(context, R.color.red));
            views.setInt(negativeId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_button_red_off);
            views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_button_red_off);

            // Taps go to the placeholder broadcast from createEmptyPendingIntent, which carries no
            // jid, feature or value.
            views.setOnClickPendingIntent(negativeId, createEmptyPendingIntent(context));
            views.setOnClickPendingIntent(positiveId, createEmptyPendingIntent(context));

            views.setViewVisibility(errorContainerId, View.VISIBLE);
        } else {
            // if not failed update times and actions
            views.setTextViewText(timeId, lastUpdateTime);

            // Each button sends the matching command value immediately, for example "off" and "on"
            // for a switch; getBistableFeatureValue throws IllegalArgumentException for any
            // feature other than enable, switch or open-close, so this layout supports only those
            // three.
            views.setOnClickPendingIntent(negativeId,
                    BuildManager.createPendingIntent(context,
                            jid,
                            feature,
                            namespace,
                            getBistableFeatureValue(feature, false),
                            IntentType.INSTANT,
                            username));

            views.setOnClickPendingIntent(positiveId,
                    BuildManager.createPendingIntent(context,
                            jid,
                            feature,
                            namespace,
                            getBistableFeatureValue(feature, true),
                            IntentType.INSTANT,
                            username));

            boolean isPositiveState = "WidgetFeature.VALUE_POSITIVE".equals(value);
            boolean isNegativeState = "WidgetFeature.VALUE_NEGATIVE".equals(value);

            // Positive state: the positive button gets the "on" background and the negative one
            // the selector.
            if(isPositiveState) {
                views.setTextColor(negativeId,
                        ContextCompat.getColor(context, R.color.ink75));
                views.setTextColor(positiveId,
                        ContextCompat.getColor(context, R.color.ink75));

                views.setTextColor(timeId,
                        ContextCompat.getColor(context, R.color.ink50));
                views.setTextColor(labelId,
                        ContextCompat.getColor(context, R.color.ink75));

                views.setInt(negativeId, METHOD_NAME_BACKGROUND_RESOURCE,
                        R.drawable.card_bundle_button_selector);
                views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                        R.drawable.card_bundle_button_on);

                views.setViewVisibility(errorContainerId, View.INVISIBLE);
            } else if(isNegativeState) {
                views.setTextColor(negativeId,
                        ContextCompat.getColor(context, R.color.ink75));
                views.setTextColor(positiveId,
                        ContextCompat.getColor(context, R.color.ink75));

                views.setTextColor(timeId,
                        ContextCompat.getColor(context, R.color.ink50));
                views.setTextColor(labelId,
                        ContextCompat.getColor(context, R.color.ink75));

                views.setInt(negativeId, METHOD_NAME_BACKGROUND_RESOURCE,
                        R.drawable.card_bundle_button_on);
                views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                        R.drawable.card_bundle_button_selector);

                views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                        R.drawable.widget_button_off);

                views.setViewVisibility(errorContainerId, View.INVISIBLE);
            }
        }

        // Alert visibility is independent of the failed flag, and the message text is set even
        // when its view is hidden so it is ready when shown.
        if(alertShowing) {
            views.setViewVisibility(errorMessageId, View.VISIBLE);
        } else {
            views.setViewVisibility(errorMessageId, View.GONE);
        }

        views.setTextViewText(errorMessageTextId, alertMessage);

        return views;
    }

    /**
     * Draws a single-button row whose caption and action depend on the feature rather than on a
     * state value. A null return means one of the checked view ids could not be resolved.
     */
    RemoteViews updateButtonItemState(Context context, RemoteViews views, int index, String jid,
                                              String feature, String namespace, boolean isFailed,
                                              String lastUpdateTime, boolean alertShowing,
                                              String alertMessage, ToMany<Attributes> attributes,
                                              String username) {
        int labelId = BuildManager.getElementIdByString(context,
                "card_item_button", "label", index);
        int timeId = BuildManager.getElementIdByString(context,
                "card_item_button", "time", index);
        int buttonId = BuildManager.getElementIdByString(context,
                "card_item_button", "button", index);
        int errorContainerId = BuildManager.getElementIdByString(context,
                "card_item_button", "error_container", index);
        int errorMessageId = BuildManager.getElementIdByString(context,
                "card_item_button", "error_message", index);
        int errorMessageTextId = BuildManager.getElementIdByString(context,
                "card_item_button", "error_message_text", index);

        if(timeId <= 0 ||
                buttonId <= 0 ||
                errorContainerId <= 0 ||
                errorMessageId <=0 ||
                errorMessageTextId <= 0) {
            return null;
        }

        // Updated in both branches, unlike the bistable row.
        views.setTextViewText(timeId, lastUpdateTime);

        // Stays null unless the arm case finds a mode; String.valueOf then passes the text "null"
        // to the dialog intent.
        String mode = null;

        // The message text is set before branching, so it is current whichever branch runs.
        views.setTextViewText(errorMessageTextId, alertMessage);
        if(isFailed) {
            views.setViewVisibility(errorContainerId, View.VISIBLE);
            views.setInt(buttonId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_button_red_off);
            views.setTextColor(buttonId, ContextCompat.getColor(context, R.color.red));
            views.setTextColor(labelId, ContextCompat.getColor(context, R.color.red));
            views.setTextColor(timeId, ContextCompat.getColor(context, R.color.red));
            // The alert message can only appear while the row is failed; the non-failed branch
            // always hides it.
            views.setViewVisibility(errorMessageId, alertShowing ? View.VISIBLE : View.GONE);
            views.setOnClickPendingIntent(buttonId,
                    createEmptyPendingIntent(context));
        } else {
            views.setViewVisibility(errorContainerId, View.INVISIBLE);
            views.setInt(buttonId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_button_off);
            views.setTextColor(buttonId, ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(labelId, ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(timeId, ContextCompat.getColor(context, R.color.ink50));
            views.setViewVisibility(errorMessageId, View.GONE);

            switch (feature) {
                // The caption shows the stored mode in upper case, or "N/A" when there are no
                // attributes or no mode. Tapping opens a dialog listing the arm_states resource
                // entries together with the current mode.
                case "arm":
                    if(attributes == null || attributes.isEmpty()) {
                        views.setTextViewText(buttonId, "N/A");
                    } else {
                        mode = getValueFromAttributes(attributes, "mode");

                        if(TextUtils.isEmpty(mode)) {
                           views.setTextViewText(buttonId, "N/A");
                        } else {
                            views.setTextViewText(buttonId, mode.toUpperCase());
                        }
                    }

                    ArrayList<String> entries = new ArrayList<>(Arrays.asList(
                            context.getResources().getStringArray(R.array.arm_states)));
                    views.setOnClickPendingIntent(buttonId,
                            BuildManager.createPendingIntent(context,
                                    jid,
                                    feature,
                                    namespace,
                                    String.valueOf(mode),
                                    IntentType.DIALOG,
                                    entries,
                                    username));
                    break;

                // Hue is stored as a fraction of the colour circle and is scaled to degrees, while
                // saturation and value are used as given. For hue 0.5, saturation 1 and value 1,
                // hsv is (180, 1, 1) and HSVToColor yields opaque cyan. The colour is used for
                // both background and text, and its int value is passed to the colour dialog.
                case "color":

                    float[] hsv = new float[3];
                    int[] color = new int[1];

                    try {
                        hsv[0] = Float.parseFloat(getValueFromAttributes(attributes, "hue")) * 360f;
                        hsv[1] = Float.parseFloat(getValueFromAttributes(attributes, "saturation"));
                        hsv[2] = Float.parseFloat(getValueFromAttributes(attributes, "value"));
                        color[0] = Color.HSVToColor(hsv);

                        views.setInt(buttonId, METHOD_NAME_BACKGROUND_COLOR, color[0]);
                        views.setTextColor(buttonId, color[0]);

                        views.setOnClickPendingIntent(buttonId,
                                BuildManager.createPendingIntent(context,
                                        jid, feature, namespace, String.valueOf(color[0]),
                                        IntentType.DIALOG, username));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    break;
                // Other features send an instant command with no value.
                default:
                    views.setOnClickPendingIntent(buttonId,
                            BuildManager.createPendingIntent(context,
                                    jid,
                                    feature,
                                    namespace,
                                    null,
                                    IntentType.INSTANT,
                                    username));
                    break;
            }
        }

        return views;
    }

    /**
     * Draws a read-only row: only colours, error container and alert are changed, never value or
     * time text. The error container is GONE rather than INVISIBLE when not failed, so it takes no
     * space in this layout.
     */
    RemoteViews updateMonitoringItemState(Context context, RemoteViews views, int index,
                                                  boolean isFailed, boolean alertShowing,
                                                  String alertMessage) {
        int labelId = BuildManager.getElementIdByString(context,
                "card_item_monitoring", "label", index);
        int timeId = BuildManager.getElementIdByString(context,
                "card_item_monitoring", "time", index);
        int errorContainerId = BuildManager.getElementIdByString(context,
                "card_item_monitoring", "error_container", index);
        int errorMessageId = BuildManager.getElementIdByString(context,
                "card_item_monitoring", "error_message", index);
        int errorMessageTextId = BuildManager.getElementIdByString(context,
                "card_item_monitoring", "error_message_text", index);

        if(labelId <= 0 ||
                timeId <= 0 ||
                errorContainerId <= 0 ||
                errorMessageId <=0 ||
                errorMessageTextId <= 0) {
            return null;
        }

        if(isFailed) {
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.red));
            views.setViewVisibility(errorContainerId, View.VISIBLE);
        } else {
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.ink75));
            views.setViewVisibility(errorContainerId, View.GONE);
        }

        if(alertShowing) {
            views.setViewVisibility(errorMessageId, View.VISIBLE);
        } else {
            views.setViewVisibility(errorMessageId, View.GONE);
        }

        views.setTextViewText(errorMessageTextId, alertMessage);

        return views;
    }

    /**
     * Draws a row with minus, plus and apply controls for values adjusted before sending. All ten
     * view ids must resolve, otherwise null is returned with nothing changed. While
     * isUseTemporaryValue is set, value holds the locally adjusted number, and the apply control
     * and error container are shown so the pending change can be sent.
     */
    RemoteViews updateSetterItemState(Context context, RemoteViews views, int index,
                                              String jid,
                                              String feature,
                                              String namespace,
                                              String value,
                                              boolean isFailed,
                                              String lastUpdateTime,
                                              boolean isUseTemporaryValue,
                                              boolean alertShowing,
                                              String alertMessage,
                                              String username) {

        int labelId = BuildManager.getElementIdByString(context,
                "card_item_setter", "label", index);
        int timeId = BuildManager.getElementIdByString(context,
                "card_item_setter", "time", index);
        int valueId = BuildManager.getElementIdByString(context,
                "card_item_setter", "value", index);
        int errorId = BuildManager.getElementIdByString(context,
                "card_item_setter", "error", index);
        int negativeId = BuildManager.getElementIdByString(context,
                "card_item_setter", "negative", index);
        int positiveId = BuildManager.getElementIdByString(context,
                "card_item_setter", "positive", index);
        int applyId = BuildManager.getElementIdByString(context,
                "card_item_setter", "apply", index);
        int errorContainerId = BuildManager.getElementIdByString(context,
                "card_item_setter", "error_container", index);
        int errorMessageId = BuildManager.getElementIdByString(context,
                "card_item_setter", "error_message", index);
        int errorMessageTextId = BuildManager.getElementIdByString(context,
                "card_item_setter", "error_message_text", index);

        if(labelId <= 0 ||
                timeId <= 0 ||
                valueId <= 0 ||
                errorId <= 0 ||
                negativeId <= 0 ||
                positiveId <= 0 ||
                applyId <= 0 ||
                errorContainerId <= 0 ||
                errorMessageId <=0 ||
                errorMessageTextId <= 0) {
            return null;
        }

        if(isFailed) {
            // if is failed set everything to red
            views.setViewVisibility(errorContainerId, View.VISIBLE);

            // A failed row hides the apply control and shows the error view in its place.
            views.setViewVisibility(applyId, View.GONE);
            views.setViewVisibility(errorId, View.VISIBLE);

            views.setTextColor(valueId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.red));

            views.setInt(negativeId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.card_bundle_button_selector);
            views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.card_bundle_button_selector);
            views.setInt(valueId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_button_red_off);

            views.setOnClickPendingIntent(negativeId, createEmptyPendingIntent(context));
            views.setOnClickPendingIntent(positiveId, createEmptyPendingIntent(context));
            views.setOnClickPendingIntent(applyId, createEmptyPendingIntent(context));

            // Failed rows show "N/A" and keep the previous time text.
            views.setTextViewText(valueId, "N/A");

        } else {
            // if not failed update times and actions based on current update state
            views.setViewVisibility(errorContainerId, isUseTemporaryValue ?
                    View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(errorId, View.GONE);
            views.setViewVisibility(applyId, isUseTemporaryValue ?
                    View.VISIBLE : View.INVISIBLE);

            views.setTextColor(valueId,
                    ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.ink50));
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.ink75));

            views.setInt(negativeId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.card_bundle_button_selector);
            views.setInt(positiveId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.card_bundle_button_selector);
            views.setInt(valueId, METHOD_NAME_BACKGROUND_RESOURCE,
                    R.drawable.widget_top_bottom_border);

            // Minus and plus only change the value locally (UPDATE_LOCAL); nothing is sent until
            // apply fires SEND_SAVED.
            views.setOnClickPendingIntent(negativeId,
                    BuildManager.createPendingIntent(context,
                            jid,
                            feature,
                            namespace,
                            "negative",
                            IntentType.UPDATE_LOCAL,
                            username));

            views.setOnClickPendingIntent(positiveId,
                    BuildManager.createPendingIntent(context,
                            jid,
                            feature,
                            namespace,
                            "positive",
                            IntentType.UPDATE_LOCAL,
                            username));

            views.setOnClickPendingIntent(applyId,
                    BuildManager.createPendingIntent(context,
                            jid,
                            feature,
                            namespace,
                            "apply",
                            IntentType.SEND_SAVED,
                            username));

            // The value is shown as passed, without formatFeatureValue.
            views.setTextViewText(valueId, value);
            views.setTextViewText(timeId, lastUpdateTime);
        }

        // update error message
        views.setViewVisibility(errorMessageId, alertShowing ? View.VISIBLE : View.GONE);
        views.setTextViewText(errorMessageTextId, alertMessage);

        return views;
    }

    /**
     * Draws a text value row. With attributes, the value text comes from them in 13 sp; without
     * attributes, trigger and event features show a timed highlight, and other features show the
     * raw value. Missing view ids yield null.
     */
    RemoteViews updateSimpleItemState(Context context, RemoteViews views, int index,
                                              String jid, String feature, String value,
                                              boolean isFailed,String lastUpdateTime,
                                              boolean alertShowing, String alertMessage,
                                              ToMany<Attributes> attributes, String username) {

        int labelId = BuildManager.getElementIdByString(context,
                "card_item_simple", "label", index);
        int timeId = BuildManager.getElementIdByString(context,
                "card_item_simple", "time", index);
        int valueId = BuildManager.getElementIdByString(context,
                "card_item_simple", "value", index);
        int errorContainerId = BuildManager.getElementIdByString(context,
                "card_item_simple", "error_container", index);
        int errorMessageId = BuildManager.getElementIdByString(context,
                "card_item_simple", "error_message", index);
        int errorMessageTextId = BuildManager.getElementIdByString(context,
                "card_item_simple", "error_message_text", index);

        if(labelId <= 0 ||
                timeId <= 0 ||
                valueId <= 0 ||
                errorContainerId <= 0 ||
                errorMessageId <=0 ||
                errorMessageTextId <= 0) {
            return null;
        }

        if(isFailed) {
            // if is failed set everything to red

            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(valueId,
                    ContextCompat.getColor(context, R.color.red));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.red));

            views.setViewVisibility(errorContainerId, View.VISIBLE);
            views.setTextViewText(valueId, "N/A");
            // Resource id 0 clears any background left from an earlier event highlight.
            views.setInt(valueId, METHOD_NAME_BACKGROUND_RESOURCE, 0);
            views.setTextViewTextSize(valueId, TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);

        } else {
            // if not failed update times and actions based on current update state
            views.setTextColor(valueId,
                    ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(labelId,
                    ContextCompat.getColor(context, R.color.ink75));
            views.setTextColor(timeId,
                    ContextCompat.getColor(context, R.color.ink50));

            views.setViewVisibility(errorContainerId, View.INVISIBLE);

            // Reset to the default first; the attribute branch below may shrink it again.
            views.setTextViewTextSize(valueId, TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);

            if(attributes != null && !attributes.isEmpty()) {
                String code = getValueFromAttributes(attributes, "code");
                // A code attribute whose value is the literal text "null" counts as absent.
                if(!TextUtils.isEmpty(code) && !"null".equals(code)) {
                    views.setTextViewText(valueId, value + "\n" + code);
                } else {
                    // Each attribute becomes one line: the one keyed "value" is formatted for the
                    // feature and the rest are appended raw, with a null value appended as "null".
                    // For a dim feature with a value of "0.5" and another attribute "Kitchen", the
                    // text is "50%\nKitchen"; the trailing newline is cut by the substring below.
                    StringBuilder stringBuilder = new StringBuilder();
                    for(Attributes attribute : attributes) {
                        // Keys are stored as the hash code of the attribute name, widened to long,
                        // so they are compared with "value".hashCode().
                        long key = attribute.key;
                        String attributeValue = attribute.value;

                        if (key == "value".hashCode()
                                && attributeValue != null && !TextUtils.isEmpty(attributeValue)) {
                            stringBuilder.append(formatFeatureValue(context, feature,
                                    attributeValue));
                        } else {
                            stringBuilder.append(attributeValue);
                        }

                        stringBuilder.append("\n");
                    }

                    views.setTextViewText(valueId,
                            stringBuilder.substring(0, stringBuilder.length() - 1));
                }

                views.setTextViewTextSize(valueId, TypedValue.COMPLEX_UNIT_SP, 13);

            } else {
                switch (feature) {
                    // Trigger and event rows show no text, only a highlighted background, and
                    // schedule an alarm broadcast to the provider 30 seconds later. With no last
                    // update time there is nothing to highlight, so the background is cleared and
                    // no alarm is set.
                    case "trigger":
                    case "event":
                        views.setTextViewText(valueId, "");
                        if(TextUtils.isEmpty(lastUpdateTime)) {
                            views.setInt(valueId, METHOD_NAME_BACKGROUND_RESOURCE, 0);
                            break;
                        }

                        Intent alarmIntent = new Intent(context, CardWidgetProvider.class);
                        alarmIntent.setAction("com.pelvalin.widget.ALARM");
                        alarmIntent.putExtra("feature", feature);
                        alarmIntent.putExtra("jid", jid);
                        alarmIntent.putExtra("username", username);


                        // The request code comes from the jid, so a later update for the same jid
                        // finds the same PendingIntent, and setExact with it replaces the earlier
                        // alarm and moves it to 30 s after the latest update.
                        PendingIntent pendingIntent =
                                PendingIntent.getBroadcast(
                                        context,
                                        jid.hashCode(),
                                        alarmIntent,
                                        0);

                        AlarmManager alarmManager =
                                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // If the alarm service is unavailable, the highlight is not drawn and no
                        // alarm is scheduled.
                        if(alarmManager != null) {
                            views.setInt(
                                    valueId,
                                    METHOD_NAME_BACKGROUND_RESOURCE,
                                    R.drawable.radiobutton_selected_event);
                            // RTC uses wall-clock time and does not wake the device, so delivery
                            // may wait until the device is awake.
                            alarmManager.setExact(
                                    AlarmManager.RTC,
                                    System.currentTimeMillis() + ALARM_AT_MILLIS,
                                    pendingIntent);
                        }

                        break;
                    default:
                        views.setInt(valueId, METHOD_NAME_BACKGROUND_RESOURCE, 0);
                        views.setTextViewText(valueId, value);
                        break;
                }
            }
            views.setTextViewText(timeId, lastUpdateTime);
        }

        // update error message
        if(alertShowing) {
            views.setViewVisibility(errorMessageId, View.VISIBLE);
        } else {
            views.setViewVisibility(errorMessageId, View.GONE);
        }

        views.setTextViewText(errorMessageTextId, alertMessage);

        return views;
    }

    /**
     * Rounds to two decimals through integer rounding: "1.234" gives 123.4, then 123, then 1.23
     * and "1.23 kWh". Unlike the DecimalFormat helpers, whole numbers keep a ".0", so "2" becomes
     * "2.0 kWh".
     */
    private static String floatToKWh(String value) {
        return String.valueOf(Math.round(Float.parseFloat(value) * 100) / 100.0f) + SYMBOL_ENERGY;
    }

    private static String floatToLux(String value) {
        return decimalFormat.format(Double.parseDouble(value)) + SYMBOL_LUX;
    }

    private static String floatToPascal(String value) {
        return decimalFormat.format(Double.parseDouble(value)) + SYMBOL_PASCAL;
    }

    /**
     * Multiplies by 100 and rounds to a whole percent: "0.456" gives 45.6, then 46, then "46%".
     */
    private static String floatToPercent(String value) {
        if(TextUtils.isEmpty(value)) {
            return String.valueOf(value);
        }

        return String.valueOf(Math.round(Float.parseFloat(value) * 100)) + SYMBOL_PERCENT;
    }

    private static String floatToPower(String value) {
        return decimalFormat.format(Double.parseDouble(value)) + SYMBOL_POWER;
    }

    /**
     * Builds the inert click target used by failed rows. The data URI is made from the intent's
     * own URI form, and every call builds an identical intent with request code 0, so all callers
     * share one PendingIntent that FLAG_UPDATE_CURRENT refreshes.
     */
    private PendingIntent createEmptyPendingIntent(Context context) {
        Intent intent = new Intent(context, CardWidgetProvider.class);
        intent.setAction("com.pelvalin.widget.WIDGET_FEATURE_STATE_CHANGED");
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps a bistable feature and button side to the command value sent on tap; any other feature
     * throws IllegalArgumentException.
     */
    private String getBistableFeatureValue(String feature,
                                                   boolean isPositive) throws IllegalArgumentException {
        switch (feature) {
            case "enable":
                return isPositive ? "enable" : "disable";
            case "switch":
                return isPositive ? "on" : "off";
            case "open-close":
                return isPositive ? "open" : "close";
            default:
                throw new IllegalArgumentException();
        }
    }

    // attribute keys are stored as the hash code of their name
    @Nullable
    private String getValueFromAttributes(@NonNull ToMany<Attributes> attributes,
                                          @NonNull String key) {
        // Returns the value of the first attribute whose stored key equals the name's hash code,
        // or null if none matches; a null attributes list throws when the loop starts.
        for (Attributes attribute : attributes) {
            if (key.hashCode() == attribute.key) {
                return attribute.value;
            }
        }
        return null;
    }

    /**
     * Both helpers use the shared two-decimal format, so "3.14159" becomes "3.14 m/s" and "20"
     * becomes "20" plus the Celsius suffix.
     */
    private static String floatToSpeed(String value) {
        return decimalFormat.format(Double.parseDouble(value)) + SYMBOL_SPEED;
    }

    private static String temperatureToLabel(String value) {
        return decimalFormat.format(Double.parseDouble(value)) + SYMBOL_CELSIUS;
    }

    /**
     * Dispatches on the feature's stored layout type; an unknown type returns null. The routines
     * take different parts of the state: setter and bistable rows use value, button and monitoring
     * rows ignore it, and monitoring also ignores jid, feature and namespace.
     */
    private RemoteViews updateItemState(
            Context context,
            RemoteViews views,
            String layoutType,
            int index, String jid,
            String feature,
            String namespace,
            String value,
            boolean isFailed,
            boolean alertShowing,
            String alertMessage,
            String lastUpdateTime,
            boolean isUseTemporaryValue,
            ToMany<Attributes> attributes,
            String username) {
        switch (layoutType) {
            case "card_item_simple":
                return updateSimpleItemState(context, views, index, jid, feature,
                        value, isFailed, lastUpdateTime, alertShowing, alertMessage,
                        attributes, username);
            case "card_item_setter":
                return updateSetterItemState(
                        context, views, index, jid, feature, namespace,
                        value, isFailed, lastUpdateTime, isUseTemporaryValue,
                        alertShowing, alertMessage, username);
            case "card_item_button":
                return updateButtonItemState(context, views, index, jid, feature, namespace,
                        isFailed, lastUpdateTime, alertShowing,
                        alertMessage, attributes, username);
            case "card_item_bistable":
                return updateBistableItemState(context, views, index, jid, feature, namespace,
                        value, isFailed, lastUpdateTime, alertShowing,
                        alertMessage, username);
            case "card_item_monitoring":
                return updateMonitoringItemState(context, views, index, isFailed,
                        alertShowing, alertMessage);
            default:
                return null;
        }
    }

    /**
     * Kinds of action a widget click can trigger, passed to BuildManager.createPendingIntent.
     */
    public enum IntentType {
        ALERT,
        INSTANT,
        UPDATE_LOCAL,
        SEND_SAVED,
        PLAY_VIDEO,
        DIALOG,
        PASSCODE_REQUIRED;

        /**
         * Codes 1 to 6 match the declaration order of the constants after ALERT; 0, negative or
         * unknown codes fall back to ALERT, so a new constant needs its own case here.
         */
        public static IntentType getType(int type) {
            switch (type) {
                case 1:
                    return INSTANT;
                case 2:
                    return UPDATE_LOCAL;
                case 3:
                    return SEND_SAVED;
                case 4:
                    return PLAY_VIDEO;
                case 5:
                    return DIALOG;
                case 6:
                    return PASSCODE_REQUIRED;
                default:
                    return ALERT;
            }
        }
    }

}
