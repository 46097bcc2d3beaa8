/*
 * Shows one bundle's full AdapterCard inside a plain dialog. AdapterIcon calls setBundleData and
 * then show. onCreateDialog creates or reuses the card, binds a single holder at position 0,
 * flattens its style and wraps it in a Dialog sized by setLayoutParameters. The static hasDialog
 * flag and the activeDialog field track the open dialog. onDestroyView stops microphones,
 * minimizes the card and resets both this class's flag and AdapterIcon.dialogShown, which reopens
 * tiles to taps.
 */
package com.pelvalin.integratech.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.logger.Log;

public class IconViewDialog extends DialogFragment{

    private static final String TAG = IconViewDialog.class.getName();
    public static final String TAG_SHOW = "dialog";
    private static boolean hasDialog;
    private AdapterBuilder.DeviceFeatureListener deviceFeatureListener;
    private AdapterBuilder.FullScreenVideoListener fullScreenVideoListener;
    private AdapterCard.SelectionListener featureListener;
    private AdapterCard.BundleStateListener bundleStateListener;
    private BundleData bundleData;
    private AdapterCard.ViewHolder holder;
    @Nullable
    private AdapterCard adapterCard;
    private Dialog dialog;
    private Dialog activeDialog;
    private ViewGroup.LayoutParams layoutParams;

    public static IconViewDialog newInstance(AdapterBuilder.DeviceFeatureListener deviceFeatureListener,
                                             AdapterBuilder.FullScreenVideoListener fullScreenVideoListener,
                                             AdapterCard.SelectionListener featureListener,
                                             @NonNull AdapterCard.BundleStateListener bundleStateListener) {
        IconViewDialog fragment = new IconViewDialog();
        Bundle args = new Bundle();
        fragment.deviceFeatureListener = deviceFeatureListener;
        fragment.fullScreenVideoListener = fullScreenVideoListener;
        fragment.featureListener = featureListener;
        fragment.bundleStateListener = bundleStateListener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refreshes the open card by rebinding its one holder at position 0; it does nothing before
     * the first onCreateDialog has created the card.
     */
    public void bindHolder(){
        if(adapterCard != null) {
            adapterCard.onBindViewHolder(holder, 0);
        }
    }

    /**
     * hasDialog is cleared at once, while the dismiss is posted to the main looper, so this may be
     * called from any thread.
     */
    public void closeActiveDialog(){
        if(activeDialog == null){
            return;
        }
        hasDialog = false;
        if(activeDialog.isShowing()){
            Log.i(TAG, "[closeActiveDialog] Dialog is showing. Dismiss it!");
            final IconViewDialog iconViewDialog = this;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                iconViewDialog.activeDialog.dismiss();
            });
        }else{
            Log.d(TAG, "[closeActiveDialog] Dialog is not showing");
        }
    }

    public Dialog getActiveDialog(){
        return activeDialog;
    }

    public BundleData getBundleData() {
        return bundleData;
    }

    public static boolean hasDialog(){
        return hasDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateDialog]");
        Context context = getActivity();

        // set layoutParams
        setLayoutParameters(context.getResources());

        // The card is created once per fragment and reused on later shows; only its bundle is
        // swapped.
        if(adapterCard == null) {
            adapterCard = new AdapterCard(context,
                    deviceFeatureListener,
                    fullScreenVideoListener,
                    featureListener,
                    bundleStateListener);
        }
        adapterCard.setBundle(bundleData);
        adapterCard.setDialog();
        adapterCard.shouldMinimized(false);

        // create holder and bind it
        holder = adapterCard.onCreateViewHolder(new ConstraintLayout(context), bundleData ==
                null || bundleData.getViewType() == null ? 0 : bundleData.getViewType().hashCode());
        adapterCard.onBindViewHolder(holder, 0);

        // style holder
        final CardView cardView = holder.holder;
        // Flattens the card so it looks like dialog content rather than a raised card.
        cardView.setCardElevation(0f);
        cardView.setRadius(0f);
        holder.collapseImage.setVisibility(View.GONE);
        holder.mainContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.ink10));

        // create dialog
        dialog = new Dialog(context, R.style.main_alert_dialog_no_background);
        dialog.setContentView(holder.holder, layoutParams);

        // make sure one and only one dialog is open
        if(activeDialog != null){
            activeDialog.dismiss();
            activeDialog.cancel();
        }
        activeDialog = dialog;
        hasDialog = true;

        Log.d(TAG, "[onCreateDialog] return created dialog");
        return this.dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog field is still set here; it is cleared only at the end of this method.
        dialog.cancel();
        Log.d(TAG, "[onDestroyView]");
        AdapterIcon.stopMicrophone(bundleData, deviceFeatureListener);
        if(adapterCard != null) {
            adapterCard.shouldMinimized(true);
        }

        this.activeDialog = null;
        this.dialog = null;
        hasDialog = false;
        // Lets the next tile tap in AdapterIcon open the dialog again.
        AdapterIcon.dialogShown = false;
    }

    public void setBundleData(BundleData data){
        this.bundleData = data;
    }

    /**
     * The width is the dimension value capped at the shorter screen side, and the height wraps the
     * content. Example: 900 px on a 1080x1920 screen gives width 900; on 720x1280 it is capped to
     * 720.
     */
    private void setLayoutParameters(Resources resources){
        int percentOfScreen = resources.getDimensionPixelSize(R.dimen.view_icon_bundle_size_min);
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int minWidth = screenWidth;
        if(screenWidth > screenHeight){
            minWidth = screenHeight;
        }
        if(percentOfScreen > minWidth){
            percentOfScreen = minWidth;
        }

        layoutParams = new LinearLayout.LayoutParams(percentOfScreen, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
