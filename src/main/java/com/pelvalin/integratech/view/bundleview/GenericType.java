/*
 * Base class for one feature row, wrapping an inflated row layout and a separate row-level error
 * container. The constructor looks up the label, timestamp, error icon, left container and
 * guideline inside the row, and it loads the shared colours and drawables into static fields.
 * Subclasses implement updateViewConnectionState and updateViewDataValue and use the helpers here
 * to recolour text and toggle the error containers. setDeviceFeature must run before the subclass
 * methods that read getDeviceFeature. Most setters compare against the current view state first
 * and change the view only when it differs.
 */
package com.pelvalin.integratech.view.bundleview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Guideline;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.data.FeatureState;
import com.pelvalin.integratech.device.AdapterBuilder;

public abstract class GenericType extends View {
    // TAGs
    private static final String TAG = GenericType.class.getCanonicalName();

    private final AdapterBuilder.DeviceFeatureListener deviceFeatureListener;
    // Flag indicating whether the line has at a least one listener
    private boolean hasOnLongClickListener;
    @Nullable
    private BundleData.DeviceData.FeatureData deviceFeature;
    @NonNull
    private BundleData bundleData;

    private TextView labelTextView, parentErrorText, timestampTextView;
    private View guideline, mainContainer, leftContainer, featureErrorContainer;
    private final View parentErrorContainer;
    private ImageView featureErrorIcon;

    static final int LONG_CLICK_PERIOD = 150;

    // Colors
    public static int colorTransparent;
    // Line title
    public static int colorInk75;
    public static int colorInk50;
    public static int colorInk25;
    public static int colorInk10;
    public static int colorInk;
    // Brand colors
    public static int colorNavy;
    public static int colorSea;
    // Warning/Error
    public static int colorRed;
    // Drawables
    public static Drawable icSoundOn;
    public static Drawable icSoundOff;
    public static Drawable icVideoOn;
    public static Drawable icVideoOff;

    GenericType(@NonNull final Context context,
                @Nullable final View lineView,
                @NonNull final View lineErrorContainer,
                @Nullable final AdapterBuilder.DeviceFeatureListener listener) {
        super(context);
        // With a null lineView, every row view field stays null, which is why their getters are
        // marked nullable.
        if (lineView != null) {
            mainContainer = lineView;
            featureErrorContainer = mainContainer.findViewById(R.id.card_item_parent_error_container);
            featureErrorIcon = mainContainer.findViewById(R.id.card_item_parent_error);
            leftContainer = mainContainer.findViewById(R.id.card_bundle_item_parent_left_container);
            // Label and time stamp
            if (leftContainer != null) {
                labelTextView = leftContainer.findViewById(R.id.card_item_parent_label);
                timestampTextView = leftContainer.findViewById(R.id.card_item_parent_time);
            }
            guideline = mainContainer.findViewById(R.id.guideline);
        }
        parentErrorContainer = lineErrorContainer;
        parentErrorText = parentErrorContainer.findViewById(R.id.card_item_parent_error_message);
        deviceFeatureListener = listener;
        // Load the colors
        {
            colorRed = ContextCompat.getColor(getContext(), R.color.red);
            colorInk75 = ContextCompat.getColor(getContext(), R.color.ink75);
            colorInk = ContextCompat.getColor(context, R.color.ink);
            colorInk25 = ContextCompat.getColor(context, R.color.ink25);
            colorInk50 = ContextCompat.getColor(context, R.color.ink50);
            colorInk10 = ContextCompat.getColor(context, R.color.ink10);
            colorNavy = ContextCompat.getColor(context, R.color.colorPrimary);
            colorSea = ContextCompat.getColor(getContext(), R.color.sea);
            colorTransparent = ContextCompat.getColor(getContext(), android.R.color.transparent);
            // Drawables
            icVideoOn = ContextCompat.getDrawable(context, R.drawable.ic_video_on_orange);
            icVideoOff = ContextCompat.getDrawable(context, R.drawable.ic_video_off_gray);
            icSoundOff = ContextCompat.getDrawable(context, R.drawable.ic_sound_off_gray);
            icSoundOn = ContextCompat.getDrawable(context, R.drawable.ic_sound_on_orange);
        }
    }

    public GenericType(@NonNull final Context context, @NonNull final View lineView, @NonNull final View lineErrorContainer) {
        this(context, lineView, lineErrorContainer, null);
    }

    public static void modifyTextViewValue(@NonNull final TextView textView, @Nullable final String newText) {
        // setText runs only when the text differs, for example to clear a timestamp only if it is
        // not already empty.
        if (!textView.getText().equals(newText)) textView.setText(newText);
    }

    @Nullable
    public View getFeatureErrorContainer() {
        return featureErrorContainer;
    }

    @Nullable
    public ImageView getFeatureErrorIcon() {
        return featureErrorIcon;
    }

    @Nullable
    public Guideline getGuideline() {
        // The view with id guideline is cast to Guideline, so a different view type there throws
        // ClassCastException.
        if (guideline != null) return (Guideline) guideline;
        return null;
    }

    @Nullable
    public TextView getLabelTextView() {
        return labelTextView;
    }

    @Nullable
    public View getLeftContainer() {
        return leftContainer;
    }

    @Nullable
    public View getMainContainer() {
        return mainContainer;
    }

    @NonNull
    public View getParentErrorContainer() {
        return parentErrorContainer;
    }

    @Nullable
    public TextView getParentErrorText() {
        return parentErrorText;
    }

    @Nullable
    public TextView getTimestampTextView() {
        return timestampTextView;
    }

    public boolean hasOnLongClickListener() {
        return hasOnLongClickListener;
    }

    public void modifyLabelAndTimestampColor(final FeatureState newFeatureState) {
        // CONNECTED uses ink75 for the label and ink50 for the timestamp; INIT and FAILED dim the
        // text to ink25 or turn it red and clear the timestamp; any other state leaves both
        // unchanged.
        switch (newFeatureState) {
            case CONNECTED:
                setTextViewsColor(colorInk75, colorInk50);
                break;
            case INIT:
                setTextViewsColor(colorInk25, colorInk25);
                if (timestampTextView != null) modifyTextViewValue(timestampTextView, "");
                break;
            case FAILED:
                setTextViewsColor(colorRed);
                if (timestampTextView != null) modifyTextViewValue(timestampTextView, "");
                break;
        }
    }

    public abstract void updateViewConnectionState(@NonNull final Context context, final FeatureState newFeatureState);

    void modifyFeatureErrorContainerVisibility(final FeatureState newFeatureState) {
        if (featureErrorContainer == null) return;
        // Only FAILED shows the icon. INVISIBLE keeps the container's space, so the row layout
        // does not shift.
        final int visibility = (newFeatureState == FeatureState.FAILED) ? View.VISIBLE : View.INVISIBLE;
        if (featureErrorContainer.getVisibility() == visibility) return;
        featureErrorContainer.setVisibility(visibility);
    }

    void modifyParentErrorContainerVisibility(final FeatureState newFeatureState) {
        // Unlike the feature container, the row-level error container uses GONE and takes no space
        // when hidden.
        final int visibility = (newFeatureState == FeatureState.FAILED) ? View.VISIBLE : View.GONE;
        if (parentErrorContainer.getVisibility() == visibility) return;
        parentErrorContainer.setVisibility(visibility);
    }

    public abstract void updateViewDataValue();

    /**
     * @param color Set the color
     */
    public void setTextViewsColor(int color) {
        setTextViewsColor(color, color);
    }

    /**
     * Set both label and timestamp text view colors.
     */
    private void setTextViewsColor(int labelColor, int timestampTxtView) {
        // Each text view is recoloured only when present and only when its current colour differs.
        if (labelTextView != null && labelTextView.getCurrentTextColor() != labelColor)
            labelTextView.setTextColor(labelColor);
        if (timestampTextView != null && timestampTextView.getCurrentTextColor() != timestampTxtView)
            timestampTextView.setTextColor(timestampTxtView);
    }

    @Nullable
    AdapterBuilder.DeviceFeatureListener getDeviceFeatureListener() {
        return deviceFeatureListener;
    }

    public void setDeviceFeature(@NonNull final BundleData.DeviceData.FeatureData deviceFeature1) {
        deviceFeature = deviceFeature1;
        // Also caches the bundle through getDevice(), so the feature must already be linked to a
        // device.
        bundleData = deviceFeature1.getDevice().getBundle();
    }

    BundleData getBundleData() {
        return bundleData;
    }

    @Nullable
    BundleData.DeviceData.FeatureData getDeviceFeature() {
        return deviceFeature;
    }

    public void updateLabel(@NonNull final String newLabel) {
        if (labelTextView == null) return;
        modifyTextViewValue(labelTextView, newLabel);
    }

    public void updateTimestamp(@NonNull final String newTimeStamp) {
        if (timestampTextView == null) return;
        modifyTextViewValue(timestampTextView, newTimeStamp);
    }

    public void setErrorMessage(@Nullable final CharSequence resourceID) {
        // A null message is ignored and the previous error text stays.
        if (resourceID == null) return;
        if (parentErrorText != null && !parentErrorText.getText().equals(resourceID)) parentErrorText.setText(resourceID);
    }

    @Override
    public void setOnLongClickListener(@Nullable final OnLongClickListener l) {
        // Long clicks go to the row's main container rather than to this View, which is not part
        // of the row layout.
        if (mainContainer != null) mainContainer.setOnLongClickListener(l);
        hasOnLongClickListener = true;
    }
}
