/*
 * Shows a read-only feature as text in one TextView. updateViewDataValue formats the single value
 * (integer, up to two decimals, or raw), replaces it with the attribute lines when attributes
 * exist, and falls back to "N/A". "event" and "access" features stay blank instead of showing
 * "N/A". A non-numeric "event" value starts a blinking highlight that clears after a resource
 * delay or on tap. Text colour follows the connection state only for subscribable features.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Provide a specific view to add on elements of type "Features"
 * which are unique value such as "Connectivity",
 * "Prices", "Date".
 */
public class SimpleType extends GenericType {
    /**
     * Up to two fraction digits with no trailing zeros, e.g. 3.14159 gives "3.14" and 2.5 gives
     * "2.5".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private final TextView simpleValue;

    public SimpleType(@NonNull Context context, @NonNull View parent, @NonNull View container, @NonNull View childView) {
        // No listener is passed, since this view never sends values back.
        super(context, parent, container);

        simpleValue = childView.findViewById(R.id.card_item_simple_value);
    }

    @Override
    public void updateViewConnectionState(@NonNull Context context, FeatureState currentState) {
        // Stays 0 for a subscribable feature in a state other than the three handled below.
        int color = 0;

        // Non-subscribable features always use the dark ink colour, whatever the state.
        if(getDeviceFeature().isSubscribable()) {
            switch (currentState) {
                case INIT:
                    color = colorInk25;
                    break;
                case CONNECTED:
                    color = colorInk75;
                    break;
                case FAILED:
                    color = colorRed;
                    break;
            }
        } else {
            color = colorInk75;
        }

        if(simpleValue.getCurrentTextColor() != color) {
            simpleValue.setTextColor(color);
        }


        modifyLabelAndTimestampColor(currentState);

        modifyFeatureErrorContainerVisibility(currentState);

        if (currentState == FeatureState.CONNECTED) {
            modifyParentErrorContainerVisibility(currentState);
        }

        getDeviceFeature().setOldState(currentState);
    }

    @Override
    public void updateViewDataValue() {
        final Context context = getContext();
        final BundleData.DeviceData.FeatureData featureData = getDeviceFeature();
        // Reset to one line on every update; the attributes branch switches to multiline when
        // needed.
        simpleValue.setSingleLine();

        // Disconnected features show a placeholder and return early, so the old value is not
        // updated on this path.
        if (!featureData.isConnected()) {
            switch (featureData.getName()) {
                case "event":
                case "access":
                    modifyTextViewValue(simpleValue, "");
                    break;
                default:
                    modifyTextViewValue(simpleValue, "N/A");
                    break;
            }
            return;

        } else {
            // Update view content with present attributes.
            short contentCount = 0;

            // 1. Show value when feature has a single value. Suffix will be added if set.
            if (!"N/A".equals(featureData.getValue())
                    && !TextUtils.isEmpty(featureData.getValue())) {
                // contentCount counts the pieces shown; more than one shrinks the text in the
                // attributes branch. Parsing tries int, then double, then raw text: "12" gives
                // "12", "12.0" gives "12", "12.3456" gives "12.35" and "on" stays "on".
                try {
                    int valueInt = Integer.parseInt(featureData.getValue());

                    modifyTextViewValue(simpleValue, String.format(Locale.getDefault(), "%d", valueInt));
                    contentCount++;
                } catch (NumberFormatException e) {
                    try {
                        double valueDouble = Double.parseDouble(featureData.getValue());
                        // The cast drops the fraction, so equality holds only for whole numbers.
                        int valueInt = (int) valueDouble;

                        if (valueDouble == valueInt) {
                            modifyTextViewValue(simpleValue, String.format(Locale.getDefault(), "%d", valueInt));
                        } else {
                            modifyTextViewValue(simpleValue, decimalFormat.format(valueDouble));
                        }
                        contentCount++;
                    } catch (NumberFormatException e1) {
                        // A non-numeric event value is shown as a blank, highlighted, blinking
                        // cell rather than as text.
                        if ("event".equals(featureData.getName())) {
                            modifyTextViewValue(simpleValue, "");
                            simpleValue.setBackgroundResource(R.drawable.radiobutton_selected_event);
                            Animation btnAnim = AnimationUtils.loadAnimation(context, R.anim.blinking_animation);
                            btnAnim.setFillEnabled(true);
                            simpleValue.startAnimation(btnAnim);
                            // The hide delay is shortened by the time since the previous event,
                            // e.g. a 5000 ms resource delay with the last event 2000 ms ago gives
                            // 3000 ms; with no previous event, the full delay applies.
                            long timeSinceLastEvent = 0;
                            long now = new Date().getTime();
                            if (featureData.getEventTime() == 0)
                                timeSinceLastEvent = context.getResources().getInteger(R.integer.delay_hide_event);
                            else {
                                timeSinceLastEvent = context.getResources().getInteger(R.integer.delay_hide_event) - (now - featureData.getEventTime());
                            }
                            featureData.setEventTime(now);
                            // On expiry or on tap, the event time is reset, the value becomes
                            // "N/A" and the background turns transparent; the blank text is left
                            // as it is.
                            new Handler().postDelayed(() -> {
                                featureData.setEventTime(0);
                                featureData.setValue("N/A");
                                clearTextViews(simpleValue);
                            }, timeSinceLastEvent);
                            simpleValue.setOnClickListener(view -> {
                                featureData.setEventTime(0);
                                featureData.setValue("N/A");
                                clearTextViews(simpleValue);
                            });
                        } else {
                            modifyTextViewValue(simpleValue, featureData.getValue());
                        }
                        contentCount++;
                    }
                }
                // The suffix follows the value, and the newline separates it from later content;
                // the attributes branch replaces this text entirely.
                if (!TextUtils.isEmpty(featureData.getValueSuffix())) {
                    simpleValue.append(getDeviceFeature().getValueSuffix());
                }

                simpleValue.append("\n");
            }
            // 2. If the feature has attributes, append them top bottom (shall be each attribute is
            // individually backed up by a line label)

            // Present all attributes rows within the same text view.
            if (featureData.getAttributes() != null && !featureData.getAttributes().isEmpty()) { // In case a feature has attributes.
                // When attributes exist, up to 10 lines are shown and the text is rebuilt from
                // them, overriding the value shown above.
                simpleValue.setSingleLine(false);
                simpleValue.setMaxLines(10);
                StringBuilder sbAttributesValue = new StringBuilder();
                for (Map.Entry<String, String> stringStringEntry : featureData.getAttributes()
                        .entrySet()) {
                    String attributeName = stringStringEntry.getKey();
                    String attributeValue = stringStringEntry.getValue();

                    // The "value" attribute may be scaled through BundleData.scaleValueUp and gets
                    // the suffix; other attributes are added as-is, and null or empty entries are
                    // skipped; lines follow the map's iteration order.
                    if (attributeName.equals("value") && attributeValue != null && !TextUtils
                            .isEmpty(attributeValue)) {
                        if (featureData.isNeedScaling()) {
                            sbAttributesValue.append(BundleData.scaleValueUp(attributeValue));
                        } else {
                            sbAttributesValue.append(attributeValue);
                        }
                        if (!TextUtils.isEmpty(getDeviceFeature().getValueSuffix())) {
                            sbAttributesValue.append(getDeviceFeature().getValueSuffix());
                        }
                        sbAttributesValue.append("\n");
                        contentCount++;
                    } else if (attributeValue != null && !TextUtils.isEmpty(attributeValue)) {
                        sbAttributesValue.append(attributeValue);
                        sbAttributesValue.append("\n");
                        contentCount++;
                    }
                }

                // For "access", the feature's own value is appended after the attribute lines with
                // no newline.
                switch (featureData.getName()) {
                    case "access":
                        sbAttributesValue.append(featureData.getValue());
                        break;
                }

                // trim() drops the trailing newline left by the last attribute line.
                modifyTextViewValue(simpleValue, sbAttributesValue.toString().trim());

                // E.g. a value plus one attribute gives a count of 2, so the text shrinks to 15.
                if (contentCount > 1) {
                    simpleValue.setTextSize(15);
                }
            }

            // 3. When the feature has neither value, nor attributes, display N/A.
            if (simpleValue.getText().length() == 0) {
                // Empty text becomes "N/A", except for "event" and "access", which stay blank.
                switch (featureData.getName()) {
                    case "event":
                    case "access":
                        break;
                    default:
                        modifyTextViewValue(simpleValue, "N/A");
                        break;
                }
            }
        }

        // Reached only on the connected path, recording the value just rendered.
        featureData.setOldValue(featureData.getValue());
    }

    /**
     * Only the background is reset; the text itself is kept.
     */
    private void clearTextViews(TextView textView) {
        textView.setBackgroundColor(colorTransparent);
    }
}
