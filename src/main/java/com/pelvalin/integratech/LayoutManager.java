/*
 * Switches the Home screen between mutually exclusive looks: loading, empty, error, no search
 * result, and normal content. It does this by toggling the device list, the map, the status icon
 * and text, the progress bar, the toolbar title, the drawer lock and menu items. The view changes
 * are posted to a main-looper Handler, so they run on the main thread whatever thread calls in.
 * selfState records the last requested look, and every layout method except showErrorLayout
 * returns early when asked for the look already recorded. The many overloads fill in default
 * messages, titles and icons read in the constructor, then funnel into one full method per layout,
 * which uses setStatusItems to paint the shared status icon and text.
 */
package com.pelvalin.integratech;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.controller.SelectedFeatureManager;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.integratech.view.MapView;
import com.pelvalin.logger.Log;

class LayoutManager {
    private static final String TAG = LayoutManager.class.getName();
    private final Handler handler;
    private final SelectedFeatureManager selectedFeatureManager;
    private final MapView mapView;
    private final RecyclerView deviceView;
    /**
     * In hideLayout, decides whether the map or the device list is shown. It is changed through
     * setCurrentRenderingType.
     */
    private View.RenderingTypeTemplates currentRenderingType;
    /**
     * Starts as ERROR, which isLoading also counts as loading. So before any layout call, the
     * screen reports loading.
     */
    private SelfState selfState = SelfState.ERROR;
    private String messageLoading;
    private String messageGettingData;
    private String messageEmptyViewVerbose;
    private Drawable icLoopBlack;
    private Drawable icError;
    private String messageError;
    private Drawable iconNoResult;
    private int colorRed;
    private int colorInk75;
    /**
     * Looked up once from the activity in the constructor. These are the same views
     * Home_ViewBinding binds as statusIconView and statusTextView.
     */
    private ImageView statusIcon;
    private TextView statusText;

    LayoutManager(Home activity,
                  RecyclerView deviceView,
                  MapView mapView,
                  View.RenderingTypeTemplates currentRenderingType,
                  SelectedFeatureManager selectedFeatureManager) {
        this.deviceView = deviceView;
        this.mapView = mapView;
        this.currentRenderingType = currentRenderingType;
        this.selectedFeatureManager = selectedFeatureManager;
        handler = new Handler(Looper.getMainLooper());
        // Read here, on the main thread, before any layout that uses them is posted.
        iconNoResult = ContextCompat.getDrawable(activity, R.drawable.ic_content_copy_gray);
        icError = ContextCompat.getDrawable(activity, R.drawable.ic_error_red);
        icLoopBlack = ContextCompat.getDrawable(activity, R.drawable.ic_loop);
        messageEmptyViewVerbose = activity.getString(R.string.label_view_empty_verbose);
        messageLoading = activity.getString(R.string.label_loading);
        messageError = activity.getString(R.string.error);
        messageGettingData = activity.getString(R.string.status_getting_data);
        colorRed = ContextCompat.getColor(activity, R.color.red);
        colorInk75 = ContextCompat.getColor(activity, R.color.ink75);
        statusIcon = activity.findViewById(R.id.activity_home_status_icon);
        statusText = activity.findViewById(R.id.activity_home_status_text);
    }

    Drawable getIconNoResult() {
        return iconNoResult;
    }

    SelfState getSelfState() {
        return selfState;
    }

    void hideLayout(@NonNull Home activity) {
        Log.d(TAG, "[hideLayout] state: " + selfState + " device view visibility: " + deviceView.getVisibility());
        // Already in the content state: nothing is posted, and isReconnecting is left unchanged
        // too.
        if (selfState == SelfState.HIDE_ERROR) {
            return;
        }
        // Here selfState is set only when the runnable runs, so a repeat call made before then is
        // not filtered out.
        handler.post(() -> {
            selfState = SelfState.HIDE_ERROR;
            activity.lockNavigationDrawer(false);
            // The title becomes the current node's View name only when a node with a value exists;
            // otherwise the previous title stays.
            if (activity.currentNode != null && activity.currentNode.getValue() != null) {
                activity.toolbar.setTitle(((View) activity.currentNode.getValue()).getName());
            }
            // MAP shows only the map. Every other rendering type shows only the device list.
            if (currentRenderingType == View.RenderingTypeTemplates.MAP) {
                deviceView.setVisibility(android.view.View.GONE);
                mapView.setVisibility(android.view.View.VISIBLE);
            } else {
                deviceView.setVisibility(android.view.View.VISIBLE);
                mapView.setVisibility(android.view.View.GONE);
            }
            activity.modifyStatusElementsVisibility(android.view.View.GONE);
            if (activity.searchItem != null) {
                activity.searchItem.setVisible(true);
            }
            if (activity.progressBar != null) {
                activity.progressBar.setVisibility(android.view.View.GONE);
            }
            activity.setMenuItemVisibility(R.id.action_view_types, true);
        });
        // Runs at once on the caller's thread, before the posted layout change takes effect.
        activity.isReconnecting = false;
    }

    void hideSoftKeyboard(InputMethodManager inputMethodManager, @Nullable android.view.View currentFocus) {
        if (selfState == SelfState.HIDE_SOFT_KEYBOARD) {
            return;
        }
        // Recorded even when nothing can be hidden, so a later call with a valid focus is skipped
        // until another method changes selfState.
        selfState = SelfState.HIDE_SOFT_KEYBOARD;

        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    boolean isLoading() {
        // ERROR counts too, so an error screen, like the initial state, reports loading.
        return selfState == SelfState.LOADING || selfState == SelfState.ERROR;
    }

    void noSearchResult(@NonNull Home activity) {
        if (selfState == SelfState.NO_SEARCH_RESULT) {
            return;
        }
        handler.post(() -> {
            selfState = SelfState.NO_SEARCH_RESULT;
            deviceView.setVisibility(android.view.View.GONE);
            mapView.setVisibility(android.view.View.GONE);
            activity.updateRenderingTypesSubMenus(null);
            // Passes the gray no-result icon, so setStatusItems colors the text ink75 rather than
            // red.
            setStatusItems(activity.getString(R.string.warning_no_result_for_search), iconNoResult);
        });
    }

    void setCurrentRenderingType(View.RenderingTypeTemplates currentRenderingType) {
        this.currentRenderingType = currentRenderingType;
    }

    void showEmptyLayout(@NonNull Home activity) {
        // Defaults: a "no default view" title, the verbose empty message and the gray icon, with
        // the view-types action hidden.
        showEmptyLayout(activity, activity.getResources().getString(R.string.label_no_default_view), messageEmptyViewVerbose, iconNoResult);
    }

    void showEmptyLayout(@NonNull Home activity, String title) {
        showEmptyLayout(activity, title, messageEmptyViewVerbose, iconNoResult);
    }

    void showEmptyLayout(@NonNull Home activity, String title, String message, Drawable icon) {
        showEmptyLayout(activity, title, message, icon, false);
    }

    /**
     * showViewBtn decides whether the view-types menu action stays visible on the empty screen.
     */
    void showEmptyLayout(@NonNull Home activity, String title, String message, Drawable icon, boolean showViewBtn) {
        Log.d(TAG, "[showEmptyLayout] Message: " + message + ", title: " + title);
        // Repeated empty requests after the first are dropped, even if their title or message
        // differs, until another layout changes selfState.
        if (selfState == SelfState.EMPTY) {
            return;
        }
        handler.post(() -> {
            selfState = SelfState.EMPTY;
            activity.toolbar.setTitle(title);
            activity.lockNavigationDrawer(false);
            deviceView.setVisibility(android.view.View.GONE);
            mapView.setVisibility(android.view.View.GONE);
            activity.modifyStatusElementsVisibility(android.view.View.VISIBLE);
            setStatusItems(message, icon);
            activity.setMenuItemVisibility(R.id.action_view_types, showViewBtn);
            activity.progressBar.setVisibility(android.view.View.GONE);
        });
    }

    /**
     * Short overloads lock the drawer unless told otherwise, and use the generic error string as
     * the title.
     */
    void showErrorLayout(@NonNull Home activity, String message) {
        showErrorLayout(activity, message, messageError, true);
    }

    void showErrorLayout(@NonNull Home activity, String message, boolean isNavigationLock) {
        showErrorLayout(activity, message, messageError, isNavigationLock);
    }

    void showErrorLayout(@NonNull Home activity, String message, String title) {
        showErrorLayout(activity, message, title, true);
    }

    void showErrorLayout(@NonNull Home activity, String message, String title, boolean isNavigationLock) {
        Log.d(TAG, "[showErrorLayout] Message: " + message + " title: " + title + " is navigation bar locked: " + isNavigationLock);
        // No early return: every error call posts a new layout, so a later message always replaces
        // an earlier one.
        handler.post(() -> {
            selfState = SelfState.ERROR;
            if (activity.mapView != null) {
                activity.mapView.setVisibility(android.view.View.GONE);
            }
            activity.isSearchResult = true;
            if (activity.searchItem != null) {
                activity.searchItem.collapseActionView();
                activity.searchItem.setVisible(false);
            }
            activity.lockNavigationDrawer(isNavigationLock);
            activity.toolbar.setTitle(title);
            activity.floatingActionButton.setVisibility(android.view.View.INVISIBLE);
            activity.setMenuItemVisibility(R.id.action_view_types, false);
            activity.modifyStatusElementsVisibility(android.view.View.VISIBLE);
            deviceView.setVisibility(android.view.View.GONE);
            mapView.setVisibility(android.view.View.GONE);
            activity.updateRenderingTypesSubMenus(null);
            activity.fragmentContainer.setVisibility(android.view.View.GONE);
            // With the fragment container hidden, the base container's weight sum is reset, to 2
            // on tablets and 1 otherwise, and then laid out again.
            activity.homeBaseContainer.setWeightSum(Home.isTablet ? 2 : 1);
            activity.homeBaseContainer.requestLayout();
            // Clears any selected features, so no selection carries over into the error screen.
            selectedFeatureManager.clearSelectedFeatures();
            // Passing icError itself is what turns the status text red in setStatusItems.
            setStatusItems(message, icError);
            activity.progressBar.setVisibility(android.view.View.GONE);
        });
    }

    void showLoadingLayout(@NonNull Home activity) {
        // Defaults: the "getting data" message, the loading title, an unlocked drawer and no
        // view-types action.
        showLoadingLayout(activity, messageGettingData, messageLoading, false);
    }

    void showLoadingLayout(@NonNull Home activity, String message, String title, boolean lockDrawerView) {
        showLoadingLayout(activity, message, title, lockDrawerView, false, false);
    }

    void showLoadingLayout(@NonNull Home activity, String message, String title, boolean lockDrawerView, boolean forceRefresh, boolean showViewBtn) {
        Log.d(TAG, "[showLoadingLayout] Message: " + message + ", title: " + title + ", is navigation bar locked: " + lockDrawerView);
        // forceRefresh lets a caller post the loading screen again, for example to change its
        // message, while already LOADING. Without it, repeats are dropped.
        if (!forceRefresh && selfState == SelfState.LOADING) {
            return;
        }
        // Unlike the other layouts, the state is set before posting, so a second call made before
        // the runnable runs is already filtered.
        selfState = SelfState.LOADING;
        handler.post(() -> {
            activity.lockNavigationDrawer(lockDrawerView);
            if (activity.toolbar != null) {
                activity.toolbar.setTitle(title);
            }
            deviceView.setVisibility(android.view.View.GONE);
            mapView.setVisibility(android.view.View.GONE);
            if (activity.progressBar != null) {
                activity.progressBar.setVisibility(android.view.View.VISIBLE);
            }
            activity.modifyStatusElementsVisibility(android.view.View.VISIBLE);
            setStatusItems(message, icLoopBlack);
            activity.setMenuItemVisibility(R.id.action_view_types, showViewBtn);
        });
    }

    /**
     * Same defaults as the one-argument form, except that the caller chooses the drawer lock.
     */
    void showLoadingLayout(@NonNull Home activity, boolean isNavigationDrawerLock) {
        showLoadingLayout(activity, messageGettingData, messageLoading, isNavigationDrawerLock);
    }

    void showLoadingLayout(@NonNull Home activity, String message, String title) {
        showLoadingLayout(activity, message, title, false);
    }

    void showLoadingLayout(@NonNull Home activity, String message) {
        showLoadingLayout(activity, message, messageLoading, false);
    }

    /**
     * Among the short overloads, this is the only one that can keep the view-types action visible.
     */
    void showLoadingLayout(@NonNull Home activity, String message, boolean showViewBtn) {
        showLoadingLayout(activity, message, messageLoading, false, false, showViewBtn);
    }

    /**
     * The text turns red only when the passed drawable equals icError; every other icon gets
     * ink75. For example, showErrorLayout passes icError and gets colorRed, while
     * showLoadingLayout passes icLoopBlack and gets colorInk75.
     */
    private void setStatusItems(String message, @NonNull Drawable drawable) throws IllegalArgumentException {
        statusText.setText(message);
        if (drawable.equals(icError)) {
            // The color is written only when it differs from the current one, which avoids a
            // needless setTextColor.
            if (statusText.getCurrentTextColor() != colorRed) {
                statusText.setTextColor(colorRed);
            }
        } else {
            if (statusText.getCurrentTextColor() != colorInk75) {
                statusText.setTextColor(colorInk75);
            }
        }
        // setPadding takes pixels, so this gives 50 px on the left and right whatever the screen
        // density.
        statusText.setPadding(50, 0, 50, 0);
        statusText.setVisibility(android.view.View.VISIBLE);
        statusIcon.setImageDrawable(drawable);
        statusIcon.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * HIDE_ERROR marks the normal content view. HIDE_SOFT_KEYBOARD shares this field although it
     * changes no layout, so it also ends deduplication of the previous layout.
     */
    enum SelfState {
        EMPTY, ERROR, NO_SEARCH_RESULT, HIDE_SOFT_KEYBOARD, LOADING, HIDE_ERROR
    }
}
