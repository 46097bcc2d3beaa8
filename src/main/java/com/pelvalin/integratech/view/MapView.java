/*
 * Shows a downloaded indoor map with bundle icons and labels placed at percentage positions, and
 * lets the user zoom and pan it. The map ImageView is the first child of a RelativeLayout that is
 * this view's only child, with icons and labels added after it. dispatchDraw draws that container
 * through a matrix, easing the shown zoom and centre toward targets that pinch, long press and
 * drag set. Two-pointer events drive the pinch and reach children only as a cancel; single-pointer
 * events handle long-press zoom and panning and are mapped back into unzoomed coordinates before
 * reaching icons, whose touch opens an IconViewDialog. init must run first; reset then downloads
 * the map or re-places icons on the one held, the map's first draw starts the icon downloads, and
 * each download ends in arrangeBundleOnMap.
 */
package com.pelvalin.integratech.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.SelectedFeatureManager;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.device.AdapterIcon;
import com.pelvalin.integratech.device.IconViewDialog;
import com.pelvalin.integratech.device.Manager;
import com.pelvalin.integratech.device.MapViewTouchLister;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.utility.ImageDownloader;
import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Zooming is applied only when drawing, so the children keep their unzoomed layout and touch
 * coordinates are translated back before they reach them.
 */
public class MapView extends FrameLayout {
    private final static String TAG = MapView.class.getCanonicalName();
    /**
     * Tag key under which an icon view stores the icon path it last loaded; downloadIcon compares
     * it with the bundle's path to skip a second download.
     */
    private final static int BUNDLE_ICON_KEY = R.string.key_tap_map_bundle_icon;
    /**
     * Width and height in pixels requested for an icon whose bundle has no ICON property or no
     * dimension.
     */
    private final static int IMAGE_DEFAULT_SIZE = 128;
    /**
     * A long press at or left of this many pixels from the view's left edge never changes the
     * zoom.
     */
    private final static float MAP_LEFT_MARGIN = 60f;
    /**
     * Delay in milliseconds before a held single touch toggles the zoom.
     */
    private static final long LONG_TOUCH_TIME = 300;
    private final static byte ONE_HUNDRED = 100;
    /**
     * Half-width in pixels of the square around each last pinch pointer inside which a lone
     * pointer is ignored by dispatchTouchEvent.
     */
    private final static byte RADIUS_TOUCH = 10;
    /**
     * Pixels a gesture must travel to count as a move: a pinch starts once the finger distance has
     * changed by more than this, and a single touch that travels further loses its long press and
     * its tap handling.
     */
    private static final float MOVE_SENSITIVITY = 30f;

    /**
     * Posts icon and label placement; it is created with the view, so its runnables run on the
     * looper of the thread that built the view.
     */
    private final Handler handler = new Handler();
    @NonNull
    private final ImageView indoorMap;
    /**
     * Runs the delayed long-press zoom; processSingleTouch clears all of its messages to cancel
     * it.
     */
    private final Handler CLickHandler = new Handler();
    /**
     * Rebuilt on every dispatchDraw from the shown zoom and centre.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Paint paint = new Paint();

    @Nullable
    private BundleData selectedBundle;
    @Nullable
    private ArrayList<BundleData> currentBundles;
    /**
     * The map as currently shown, already turned by rotate; null before the first download
     * finishes and after destroy, and most methods treat null as "no map".
     */
    @Nullable
    private Bitmap indoorMapBitmap;
    /**
     * Drawing cache of the container, reused while the zoom animates and dropped once it settles.
     */
    @Nullable
    private Bitmap childCache;

    private MapDownloadingListener mapDownloadingListener;
    private IconViewDialog dialogFragment;
    private Fragment iconViewDialogFragment;
    private View container;
    private SelectedFeatureManager selectedFeatureManager;
    /**
     * smoothZoom, smoothZoomX and smoothZoomY are the targets that gestures set; zoom, zoomX and
     * zoomY are the values drawn, moved toward the targets a little each frame. The X and Y values
     * name the point, in this view's unzoomed coordinates, shown at the view centre.
     */
    private float smoothZoomY;
    private float zoomY;
    private float smoothZoomX;
    private float zoomX;
    private String mapName;
    private float smoothZoom = 1f;
    private float zoom = 1f;

    private AdapterBuilder.FullScreenVideoListener fullScreenVideoListener;
    private String relativeMapPath;
    private int bitmapHeight;
    private RelativeLayout zoomViewContainer;
    private Manager deviceManager;
    private boolean isLongPress;
    /**
     * Size in pixels of the map as fitted into the image view, set by calculatePosition and by the
     * split-screen pass of rotate, and used for the long-press hit test and the pan limits. Both
     * stay 0 until one of those runs.
     */
    private double actualHeight;
    private int imageViewHeight;
    private double actualWidth;
    private int imageViewWidth;
    private int bitmapWidth;
    /**
     * Quarter turns applied to the bitmap, positive for clockwise, kept within -3..3 by rotate.
     */
    private int mapRotation;
    /**
     * Offset of the fitted map inside the container, set by calculatePosition and used as pan
     * limits.
     */
    private double mapTop;
    private double mapLeft;
    /**
     * Set by reset and cleared by destroy; every icon and label forwards its touch events here.
     */
    private MapViewTouchLister onTouchOpenDialog;

    /**
     * Finger distance at the start of a two-pointer gesture and on the previous event; together
     * they give the pinch threshold and the scale ratio.
     */
    private float startd;
    private float lastd;
    /**
     * Last positions of both pinch pointers, also read by dispatchTouchEvent to drop stray
     * single-pointer events near them.
     */
    private float lastdx1;
    private float lastdy1;
    private float lastdx2;
    private float lastdy2;
    /**
     * True once the finger distance has changed by more than MOVE_SENSITIVITY; from then on every
     * two-pointer move zooms.
     */
    private boolean pinching;

    /**
     * Where the current single touch went down; the distance from here decides between tap, long
     * press and move.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Previous single-touch position, which gives the pan step of each move.
     */
    private float touchLastX;
    private float touchLastY;
    /**
     * Set by the first pan move, which also sends a cancel to the children.
     */
    private boolean scrolling;

    /**
     * Only creates the map ImageView, which is attached in init; init must run before the first
     * draw or touch, because dispatchDraw and dispatchTouchEvent read the fragment that init
     * stores.
     */
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final Context c = context;

        indoorMap = new ImageView(c);
        indoorMap.setImageBitmap(null);
    }

    /**
     * Same setup as the two-argument constructor.
     */
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Context c = context;

        indoorMap = new ImageView(c);
        indoorMap.setImageBitmap(null);
    }

    /**
     * Only one listener is kept, and a new call replaces the old one; downloadMap calls it without
     * a null check, so set it before reset.
     */
    public void addMapDownloadListener(MapDownloadingListener mapDownloadingListener) {
        this.mapDownloadingListener = mapDownloadingListener;
    }

    /**
     * Closes the dialog most recently opened by an icon touch, if there is one.
     */
    public void closeDialog() {
        if (dialogFragment != null) {
            dialogFragment.closeActiveDialog();
        }
    }

    /**
     * Returns at once when no map is held, so a second call does nothing. The bitmap field is
     * cleared immediately, so icon downloads that finish afterwards are dropped in
     * onResourceReady.
     */
    public void destroy(@NonNull Activity activity) {
        if (indoorMapBitmap == null) {
            Log.d(TAG, "[destroy] Skipped, bitmap is already null!");
            return;
        }
        Log.d(TAG, "[destroy]");

        indoorMapBitmap = null;

        // The view changes go through runOnUiThread, so they run on the UI thread; the fields
        // below are cleared on the calling thread, possibly before that work runs.
        activity.runOnUiThread(() -> {
            indoorMap.setImageBitmap(null);
            // Reset so a later map starts unrotated and calculatePosition uses the stored sides
            // unchanged.
            mapRotation = 0;
            // Walks from the last child down to index 1, keeping the map at index 0; going
            // backward keeps the remaining indices valid while views are removed.
            for (int i = zoomViewContainer.getChildCount() - 1; i >= 1; i--) {
                zoomViewContainer.removeViewAt(i);
            }
        });

        currentBundles = null;
        onTouchOpenDialog = null;
        onDrawListener = null;
        fullScreenVideoListener = null;
    }

    /**
     * Every event is consumed here, and children receive only what the two handlers pass on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Single-pointer events close to the last pinch pointers are ignored
        if (ev.getPointerCount() == 1 && !(((ev.getY() >= lastdy1 - RADIUS_TOUCH && ev.getY() <= lastdy1 + RADIUS_TOUCH) || (ev.getY() >= lastdy2 - RADIUS_TOUCH && ev.getY() <= lastdy2 + RADIUS_TOUCH)) && ((ev.getX() >= lastdx1 - RADIUS_TOUCH && ev.getX() <= lastdx1 + RADIUS_TOUCH) || (ev.getX() >= lastdx2 - RADIUS_TOUCH && ev.getX() <= lastdx2 + RADIUS_TOUCH)))) {
            processSingleTouch(ev);
        }

        // Pinch events; processDoubleTouchEvent passes them to children only as a cancel.
        if (ev.getPointerCount() == 2) {
            processDoubleTouchEvent(ev);
        }

        // The redraw lets dispatchDraw advance the zoom animation; it is skipped while the dialog
        // is shown, when dispatchDraw also holds the zoom still.
        if (!iconViewDialogFragment.isAdded()) {
            getRootView().invalidate();
            invalidate();
        }
        // Always true, so the parent treats every gesture as handled by this view.
        return true;
    }

    /**
     * Returns a new list on each call and never null, an empty one when there are no bundles;
     * changes to it do not reach this view's list.
     */
    @NonNull
    public CopyOnWriteArrayList<BundleData> getCurrentBundles() {
        if (currentBundles != null && !currentBundles.isEmpty()) {
            return new CopyOnWriteArrayList<>(currentBundles);
        } else {
            return new CopyOnWriteArrayList<>();
        }
    }

    public String getMapName() {
        return mapName;
    }

    /**
     * Builds a full-size RelativeLayout as this view's child with the map ImageView as its first
     * child at index 0. orientationChange, destroy and reset rely on that index when they treat
     * later children as markers. The stored collaborators are passed on to each icon dialog.
     */
    public void init(@NonNull AppCompatActivity activity, @NonNull Fragment iconViewDialogFragment, AdapterBuilder.FullScreenVideoListener fullScreenVideoListener, Manager deviceManager,
                     SelectedFeatureManager selectedFeatureManager) {
        Log.d(TAG, "[init]");

        indoorMapBitmap = null;

        this.deviceManager = deviceManager;
        this.selectedFeatureManager = selectedFeatureManager;
        this.fullScreenVideoListener = fullScreenVideoListener;
        this.iconViewDialogFragment = iconViewDialogFragment;

        zoomViewContainer = new RelativeLayout(activity);
        zoomViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(zoomViewContainer);

        this.indoorMap.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        zoomViewContainer.addView(this.indoorMap);

        // Its size bounds the map bitmap requested in downloadMap, so the activity layout must
        // hold a view with this id.
        this.container = activity.findViewById(R.id.home_base_container);

        // Default map folder; a setRelativeMapPath call made before init is overwritten here.
        relativeMapPath = "/media/view_maps/";
    }

    /**
     * Hides every marker and clears the image, but keeps the bitmap field, so the next reset takes
     * the resetMapIfExist branch.
     */
    public void orientationChange() {
        for (int i = 1; i < zoomViewContainer.getChildCount(); i++) {
            zoomViewContainer.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        indoorMap.setImageBitmap(null);
    }

    /**
     * Resets the zoom and removes every marker view, then either downloads the map when none is
     * held or re-places icons once the layout matches the given orientation. The bundle list is
     * copied, so later changes to originalBundles are not seen here.
     */
    public void reset(@NonNull final AppCompatActivity activity, final int activityScreenOrientation, @NonNull final List<BundleData> originalBundles, final boolean isSplitScreen) {
        Log.d(TAG, "[reset] current bundles: " + originalBundles.size());

        // Snaps straight to zoom 1 centred in the view, leaving no zoom animation to run.
        zoomTo(getWidth() / 2, getHeight() / 2);
        // Markers are removed by clearing the container and adding the map back, which keeps it at
        // index 0.
        zoomViewContainer.removeAllViews();
        zoomViewContainer.addView(indoorMap);

        bitmapWidth = 0;
        bitmapHeight = 0;
        imageViewHeight = 0;
        imageViewWidth = 0;


        // Called for every touch event on an icon or label, and the selected bundle is updated on
        // each one. Only ACTION_DOWN opens a dialog. Clearing isLongPress there stops the
        // long-press zoom that processSingleTouch armed for the same touch, because the event
        // reaches the icon after that timer was posted.
        this.onTouchOpenDialog = (act, event, bundleData) -> {
            this.selectedBundle = bundleData;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isLongPress = false;
                // A new dialog for every press; dialogFragment then points at the newest one,
                // which closeDialog and stateChange use.
                dialogFragment = IconViewDialog.newInstance(deviceManager, fullScreenVideoListener, selectedFeatureManager.getSelectionListener(), deviceManager);
                AdapterIcon.stopMicrophone(this.selectedBundle, deviceManager);
                dialogFragment.setBundleData(this.selectedBundle);
                dialogFragment.show(act.getFragmentManager(), "dialog");
            }
        };

        currentBundles = new ArrayList<>(originalBundles);

        if (indoorMapBitmap == null) {
            resetMapIfEmpty(activity, isSplitScreen);
        } else {
            resetMapIfExist(activity, activityScreenOrientation);
        }
    }

    /**
     * Turns the map bitmap by 90° per unit of direction (-1 counter-clockwise, 1 clockwise, 0
     * none) and re-places the markers; needs both a map and a bundle list.
     */
    public void rotate(@NonNull final AppCompatActivity activity, final int activityScreenOrientation, @IntRange(from = -1, to = 1) final int direction, final boolean isSplitScreen) {
        Log.d(TAG, "[rotate] direction = " + direction + ", isSplitScreen = " + isSplitScreen);

        if (indoorMapBitmap == null || currentBundles == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90.0f * direction);
        // Kept within -3..3: 3 plus 1 gives 4 and -3 minus 1 gives -4, and both go back to 0;
        // calculatePosition treats 3 and -1 alike.
        mapRotation += direction;

        if (Math.abs(mapRotation) == 4) {
            mapRotation = 0;
        }

        // Direction 0 keeps the bitmap, so the call only re-places the markers.
        if (direction != 0) {
            // Each turn builds a new bitmap from the already-turned one, which keeps the bitmap
            // and mapRotation in step.
            indoorMapBitmap = Bitmap.createBitmap(indoorMapBitmap, 0, 0, indoorMapBitmap.getWidth(), indoorMapBitmap.getHeight(), matrix, false);
        }

        indoorMap.setImageBitmap(indoorMapBitmap);

        // In split screen the markers are placed during a pre-draw pass once the view size passes
        // the test below; otherwise resetMapIfExist waits for a matching layout.
        if (isSplitScreen) {
            indoorMap.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final int innerImageHeight = indoorMap.getHeight();
                    final int innerImageWidth = indoorMap.getWidth();
                    final int innerBitmapHeight = indoorMap.getDrawable().getBounds().height();
                    final int innerBitmapWidth = indoorMap.getDrawable().getBounds().width();
                    // Fit-centre size in integer math: a 2000x1000 bitmap in a 1080x1920 view
                    // gives 1920*2000 > 1080*1000, so width 1080 and height 1000*1080/2000 = 540.
                    if (innerImageHeight * innerBitmapWidth <= innerImageWidth * innerBitmapHeight) {
                        actualWidth = innerBitmapWidth * innerImageHeight / innerBitmapHeight;
                        actualHeight = innerImageHeight;
                    } else {
                        actualHeight = innerBitmapHeight * innerImageWidth / innerBitmapWidth;
                        actualWidth = innerImageWidth;
                    }

                    // Looser than the test in resetMapIfExist: portrait passes while height*2 >
                    // width, landscape while height < width*2. The listener stays until this
                    // holds, and returning true lets every draw go ahead.
                    if (Configuration.ORIENTATION_PORTRAIT == activityScreenOrientation && indoorMap.getHeight() * 2 > indoorMap.getWidth() || Configuration.ORIENTATION_LANDSCAPE == activityScreenOrientation && indoorMap.getHeight() < indoorMap.getWidth() * 2) {
                        for (BundleData bundle : currentBundles) {
                            if (bundle.getIconViewIconPath() != null && bundle.getMapIconImageView() != null) {
                                // Only bundles that already have an icon view and a path are
                                // moved; no download starts here.
                                arrangeBundleOnMap(activity, bundle.getMapIconImageView(), bundle, null);
                            }
                        }
                        indoorMap.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            resetMapIfExist(activity, activityScreenOrientation);
        }
    }

    /**
     * resetMapIfEmpty appends this name to getMapPath(), so set it before reset.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    /**
     * Used by the next map download; it has to come after init, which sets the default.
     */
    public void setRelativeMapPath(String relativeMapPath) {
        this.relativeMapPath = relativeMapPath;
    }

    /**
     * Refreshes one bundle's icon after its state changes. It reuses or creates the icon view,
     * runs downloadIcon (which also places it), and updates the dialog when it shows this bundle.
     * Does nothing without a map.
     */
    public void stateChange(@NonNull AppCompatActivity activity, @NonNull final BundleData bundle) {
        if (indoorMapBitmap == null) {
            return;
        }
        ImageView imageView;

        if (bundle.getMapIconImageView() != null) {
            imageView = bundle.getMapIconImageView();
        } else {
            imageView = new ImageView(activity);
            bundle.setMapIconImageView(imageView);
        }
        downloadIcon(activity, bundle, imageView);

        ImageDownloader.cancelDownload(activity, bundle.getMapIconImageView());

        // Compared with equals, so a dialog showing an equal bundle is refreshed with the new
        // data.
        if (dialogFragment != null && selectedBundle.equals(bundle)) {
            dialogFragment.setBundleData(bundle);
            dialogFragment.bindHolder();
        }
    }

    /**
     * Runs each frame: eases the shown zoom and centre toward the targets, draws child 0 through
     * the resulting matrix, and keeps invalidating until the shown values are within 1e-7 of the
     * targets.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean invalidate = false;
        if (!iconViewDialogFragment.isAdded()) {
            // First a fixed step of 0.05 toward the target, then 20% of the gap that is left:
            // going from 1 to 4, bias gives 1.05 and lerp gives 1.05 + 0.2*2.95 = 1.64.
            zoom = lerp(bias(zoom, smoothZoom, 0.05f), smoothZoom, 0.2f);
            // Keeps the target centre so that the zoomed view never shows past the container edge:
            // with width 1000 and zoom 4 the centre stays within 125..875, and at zoom 1 it is
            // pinned to 500.
            smoothZoomX = clamp(0.5f * getWidth() / smoothZoom, smoothZoomX, getWidth() - 0.5f * getWidth() / smoothZoom);
            smoothZoomY = clamp(0.5f * getHeight() / smoothZoom, smoothZoomY, getHeight() - 0.5f * getHeight() / smoothZoom);
            // The centre eases with a larger fixed step and a larger fraction than the zoom.
            zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, 0.35f);
            zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, 0.35f);
        }

        if (Math.abs(zoom - smoothZoom) > 1e-7f || Math.abs(zoomX - smoothZoomX) > 1e-7f || Math.abs(zoomY - smoothZoomY) > 1e-7f) {
            invalidate = true;
        }
        // Before init there is no child to draw, though the values above have already moved one
        // step.
        if (getChildCount() == 0) {
            return;
        }

        // Pre-operations apply right to left, so a child point is first shifted by the child's
        // position, then by minus the centre, then scaled, and finally moved to the view centre.
        // The effect is that point (zoomX, zoomY) lands in the middle of the view.
        drawMatrix.setTranslate(0.5f * getWidth(), 0.5f * getHeight());
        drawMatrix.preScale(zoom, zoom);
        // Clamped again using the shown zoom, because zoomX and zoomY trail the target that was
        // clamped above.
        drawMatrix.preTranslate(-clamp(0.5f * getWidth() / zoom, zoomX, getWidth() - 0.5f * getWidth() / zoom), -clamp(0.5f * getHeight() / zoom, zoomY, getHeight() - 0.5f * getHeight() / zoom));

        View view = getChildAt(0);
        drawMatrix.preTranslate(view.getLeft(), view.getTop());

        // A cache is taken only while animating and only when the ViewGroup's animation cache is
        // enabled; the cached bitmap is then drawn instead of the live children.
        if (invalidate && childCache == null && isAnimationCacheEnabled()) {
            view.setDrawingCacheEnabled(true);
            childCache = view.getDrawingCache();
        }

        if (invalidate && isAnimationCacheEnabled() && childCache != null) {
            paint.setColor(0xffffffff);
            canvas.drawBitmap(childCache, drawMatrix, paint);
        } else {
            // The cache is dropped once the view is still, so the next animation captures the
            // current content.
            childCache = null;
            canvas.save();
            canvas.concat(drawMatrix);
            view.draw(canvas);
            canvas.restore();
        }

        // Schedules another frame until the values settle.
        if (invalidate) {
            getRootView().invalidate();
            invalidate();
        }
    }

    /**
     * Moves from toward to by exactly bias, or returns to when closer than that: bias(1, 4, 0.05)
     * is 1.05 and bias(3.98, 4, 0.05) is 4. This fixed step makes the easing reach the target
     * rather than only approach it.
     */
    private static float bias(float from, float to, float bias) {
        if (Math.abs(to - from) >= bias) {
            return from + bias * Math.signum(to - from);
        }
        return to;
    }

    /**
     * Map download progress. Started is reported only outside split screen, Completed and Failed
     * in either mode; Failed is also reported when the first map draw finds no bundle list.
     */
    public interface MapDownloadingListener {

        void onDownloadMapStarted();

        void onDownloadMapCompleted();

        void onDownloadMapFailed();
    }

    /**
     * Maps a rotation to the direction argument of rotate. All three constants are within range,
     * so none of them takes the fallback to 0.
     */
    public enum Rotation {

        ROTATION_LEFT(-1), ROTATION_RIGHT(1), NO_ROTATION(0);

        private final int direction;

        Rotation(@IntRange(from = -1, to = 1) int direction) {
            if (direction < -1 || direction > 1) {
                Log.w(TAG, "[Rotation] Invalid direction! The direction must be in range [-1 .. 1]. The default value will be used.");
                this.direction = 0;
            } else {
                this.direction = direction;
            }
        }

        @IntRange(from = -1, to = 1)
        public int getDirection() {
            return direction;
        }
    }

    /**
     * Returns max(value, min(low, high)). Callers pass the floor first, the value second and the
     * ceiling third, so clamp(1, 6, 4) is 4 and clamp(1, 0.5, 4) is 1. When the floor exceeds the
     * ceiling, the floor wins.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(value, Math.min(low, high));
    }

    /**
     * Linear interpolation: f 0 gives a and f 1 gives b.
     */
    private static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /**
     * The position is computed right away on the calling thread, and the view work is posted to
     * handler. The old label is always removed first. Icon and label are placed again only when
     * the bundle has an ICON property and a position was found, so a bundle without one loses its
     * label.
     */
    private void arrangeBundleOnMap(@NonNull final AppCompatActivity activity, final ImageView imageView, @NonNull final BundleData bundle, @Nullable final Drawable loadedImage) {
        final Pair<Float, Float> bundlePositionOnMap = calculatePosition(bundle);
        handler.post(new Runnable() {
            @Override
            public void run() {
                zoomViewContainer.removeView(bundle.getTextMapView());
                if (bundle.getProperties().get(Bundle.PropertyType.ICON) != null) {
                    if (bundlePositionOnMap != null) {
                        bundle.setMapIconImageView(imageView);
                        arrangeIcon(activity, imageView, bundle, loadedImage, bundlePositionOnMap);
                        arrangeText(activity, bundle, bundlePositionOnMap);
                    }
                }
                handler.removeCallbacks(this);
            }
        });
    }

    /**
     * The touch listener returns false, so the ImageView's own handling still runs after
     * onTouchOpenDialog. The long-click listener returns true, so a long press on an icon ends
     * there.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void arrangeIcon(@NonNull final AppCompatActivity activity, @NonNull final ImageView icon, @NonNull final BundleData bundle, final Drawable loadedImage, @NonNull final Pair<Float, Float> bundlePositionOnMap) {

        if (bundlePositionOnMap.first == null || bundlePositionOnMap.second == null) {
            return;
        }

        icon.setOnLongClickListener(view -> true);

        icon.setOnTouchListener((v, event) -> {
            onTouchOpenDialog.onBundleDataTouch(activity, event, bundle);
            return false;
        });

        bundle.setMapIconImageView(icon);

        // A view can have only one parent, so the icon is detached before it is added again;
        // otherwise addView would fail.
        if (icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        icon.buildLayer();
        // The edges are zeroed so that setX and setY below, which set the translation relative to
        // left and top, put the icon at the computed pixels.
        icon.setLeft(0);
        icon.setRight(0);
        icon.setBottom(0);
        icon.setTop(0);
        // Null when an icon that is already loaded is re-placed; the view then keeps its current
        // picture.
        if (loadedImage != null) {
            icon.setImageDrawable(loadedImage);
        }

        icon.setX(bundlePositionOnMap.first);
        icon.setY(bundlePositionOnMap.second);

        icon.setVisibility(View.VISIBLE);

        // A failed add is only logged, and the icon then stays off the map.
        try {
            zoomViewContainer.addView(icon);
        } catch (Exception e) {
            Log.e(TAG, "[arrangeIcon] " + e);
        }
    }

    /**
     * Attaches or reuses the bundle's label, gives it white 6sp centred text with a black shadow,
     * and positions it beside the icon after layout. Each setter runs only when its value differs
     * from the current one.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void arrangeText(@NonNull final AppCompatActivity activity, @NonNull final BundleData bundle, @NonNull final Pair<Float, Float> bundlePositionOnMap) {
        if (bundlePositionOnMap.first == null || bundlePositionOnMap.second == null) {
            return;
        }
        TextView text = bundle.getTextMapView();
        if (text == null) {
            text = new TextView(activity);
            bundle.setTextMapView(text);
        }
        final TextView finalText = text;
        text.setOnTouchListener((v, event) -> {
            onTouchOpenDialog.onBundleDataTouch(activity, event, bundle);
            return false;
        });
        if (finalText.getTextSize() != 5f) {
            finalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
        }
        if (Color.WHITE != finalText.getCurrentTextColor()) {
            finalText.setTextColor(Color.WHITE);
        }

        if (finalText.getParent() != null) {
            ((ViewGroup) finalText.getParent()).removeView(finalText);
        }

        final String mapViewLabelString = bundle.getMapViewLabelString();
        final CharSequence etMapViewText = finalText.getText();
        // The text is replaced only when a label string exists and differs from what the view
        // shows; a null label string leaves any old text in place.
        if (mapViewLabelString != null && ((!mapViewLabelString.isEmpty() || etMapViewText.length() != 0) && !mapViewLabelString.equals(etMapViewText))) {
            text.setText(mapViewLabelString);
        }
        if (Gravity.CENTER_HORIZONTAL != finalText.getGravity()) {
            finalText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (Color.BLACK != finalText.getShadowColor() || finalText.getShadowRadius() != 1.5f || finalText.getShadowDx() != 1 || finalText.getShadowDy() != 1) {
            finalText.setShadowLayer(1.5f, 1, 1, Color.BLACK);
        }

        // Needs measured label size, so placement waits for layout. The listener removes itself
        // on the first layout pass. With no text position, it goes centred below the icon.
        finalText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            finalText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            float posX = bundlePositionOnMap.first;
            float posY = bundlePositionOnMap.second;

            final Bundle.TextPosition pos = ((Bundle.BundleProperty) bundle.getProperties().get(Bundle.PropertyType.ICON)).getTextPosition();
            final Bundle.BundleProperty.Dimension dimension = ((Bundle.BundleProperty) bundle.getProperties().get(Bundle.PropertyType.ICON)).getDimension();
            final int measuredWidth = finalText.getMeasuredWidth();
            final int measuredHeight = finalText.getMeasuredHeight();
            // Without a dimension the label keeps whatever position it had, since every offset
            // below needs it.
            if (dimension == null) {
                Log.e(TAG, "[arrangeText] The dimension of the bundle is null!");
                return;
            }

            if (pos == null) {
                // An icon at (100, 200) sized 40x40 with a label 60 pixels wide gives x = 100 + 20
                // - 30 = 90 and y = 240.
                final float defPosY = posY + dimension.getHeight();
                final float defPosX = posX + dimension.getWidth() / 2 - measuredWidth / 2;

                finalText.setX(defPosX);
                finalText.setY(defPosY);
            } else {
                // TOP centres the label above the icon, RIGHT and LEFT put it beside the icon with
                // the tops aligned, and any other value centres it below, as in the null case.
                switch (pos) {
                    case TOP:
                        posX += dimension.getWidth() / 2 - measuredWidth / 2;
                        posY -= measuredHeight;
                        finalText.setX(posX);
                        finalText.setY(posY);
                        break;
                    case RIGHT:
                        posX += dimension.getWidth();
                        finalText.setX(posX);
                        finalText.setY(posY);
                        break;
                    case LEFT:
                        posX -= measuredWidth;
                        finalText.setX(posX);
                        finalText.setY(posY);
                        break;
                    default:
                        final float defPosY = posY + dimension.getHeight();
                        posX += dimension.getWidth() / 2 - measuredWidth / 2;
                        finalText.setX(posX);
                        finalText.setY(defPosY);
                }
            }
            }
        });
        if (finalText.getVisibility() != View.VISIBLE) {
            finalText.setVisibility(View.VISIBLE);
        }
        // Added after the layout listener is registered, so the first layout pass finds the label
        // measured.
        zoomViewContainer.addView(finalText);
    }

    /**
     * Turns the bundle's stored position, given as percentages of the map's sides, into container
     * pixels for the icon's top-left corner under the current rotation. It also refreshes
     * actualWidth, actualHeight, mapTop and mapLeft, which the touch code reads. Returns null when
     * the map drawable has no size or the ICON property has no position.
     */
    @Nullable
    private Pair<Float, Float> calculatePosition(BundleData bundle) {
        imageViewHeight = indoorMap.getHeight();
        imageViewWidth = indoorMap.getWidth();
        final Rect boundsImageView = indoorMap.getDrawable().getBounds();
        bitmapHeight = boundsImageView.height();
        bitmapWidth = boundsImageView.width();

        if (bitmapHeight == 0 || bitmapWidth == 0) {
            return null;
        }

        // Same fit-centre rule as in rotate: the map is scaled to fit the image view keeping its
        // aspect ratio, in whole pixels.
        if (imageViewHeight * bitmapWidth <= imageViewWidth * bitmapHeight) {
            actualWidth = bitmapWidth * imageViewHeight / bitmapHeight;
            actualHeight = imageViewHeight;
        } else {
            actualHeight = bitmapHeight * imageViewWidth / bitmapWidth;
            actualWidth = imageViewWidth;
        }
        final int zoomHeight = zoomViewContainer.getHeight();
        final int zoomWidth = zoomViewContainer.getWidth();

        // The fitted map is centred in the container: a container 1920 high with a map 540 high
        // gives top 690 and bottom 1230.
        final int zoomCenterY = zoomHeight / 2;
        mapTop = zoomCenterY - actualHeight / 2;
        final double mapBottom = zoomCenterY + actualHeight / 2;

        final int zoomCenterX = zoomWidth / 2;
        mapLeft = zoomCenterX - actualWidth / 2;
        final double mapRight = zoomCenterX + actualWidth / 2;

        final Bundle.BundleProperty.Position pos = ((Bundle.BundleProperty) bundle.getProperties().get(Bundle.PropertyType.ICON)).getPosition();
        if (pos == null) {
            return null;
        }
        final double mapX;
        final double mapY;

        final double innerLeft;
        final double innerRight;
        final double innerTop;
        final double innerBottom;
        // Map the stored position sides onto the current map rotation
        switch (mapRotation) {
            case 1:
            case -3:
                innerTop = pos.getLeft();
                innerBottom = pos.getRight();
                innerLeft = pos.getBottom();
                innerRight = pos.getTop();
                break;
            case 3:
            case -1:
                innerTop = pos.getRight();
                innerBottom = pos.getLeft();
                innerLeft = pos.getTop();
                innerRight = pos.getBottom();
                break;
            case 2:
            case -2:
                innerTop = pos.getBottom();
                innerBottom = pos.getTop();
                innerLeft = pos.getRight();
                innerRight = pos.getLeft();
                break;
            default:
                innerTop = pos.getTop();
                innerBottom = pos.getBottom();
                innerLeft = pos.getLeft();
                innerRight = pos.getRight();
        }

        final Bundle.BundleProperty.Dimension dimension = ((Bundle.BundleProperty) bundle.getProperties().get(Bundle.PropertyType.ICON)).getDimension();
        // The larger of the two opposite values decides, and a tie measures from the top. With top
        // 70 and bottom 20 the icon sits at 690 + 540*70/100 = 1068. With top 20 and bottom 70 it
        // is measured from the bottom less the icon height, 1230 - 378 - 40 = 812 for a 40-pixel
        // icon, or 41 pixels when there is no dimension.
        if (innerTop >= innerBottom) {
            mapY = (float) (mapTop + (actualHeight * innerTop / 100));
        } else {
            mapY = (float) (mapBottom - (actualHeight * innerBottom / 100) - (dimension != null ? dimension.getHeight() : 41f));
        }
        // Same rule across the width, with the icon width (or 41) taken off when measuring from
        // the right.
        if (innerLeft >= innerRight) {
            mapX = (float) (mapLeft + (actualWidth * innerLeft / 100));
        } else {
            mapX = (float) (mapRight - (actualWidth * innerRight / 100) - (dimension != null ? dimension.getWidth() : 41f));
        }

        return Pair.create((float) mapX, (float) mapY);
    }

    /**
     * Loads the bundle's icon into imageView and places it. A view already tagged with the current
     * path is only re-placed, without a download. For a connected bundle, any load pending on the
     * view is cancelled first, and a path containing "_nc" ends the call there.
     */
    private void downloadIcon(@NonNull AppCompatActivity activity, @NonNull BundleData bundle, @NonNull ImageView imageView) {

        if (bundle.isConnected()) {
            ImageDownloader.cancelDownload(activity, imageView);
            if (bundle.getIconViewIconPath() != null && bundle.getIconViewIconPath().contains("_nc")) {
                return;
            }
        }
        // String.valueOf turns a missing tag into "null"; a null path never matches, since
        // equals(null) is false.
        if (String.valueOf(imageView.getTag(BUNDLE_ICON_KEY)).equals(bundle.getIconViewIconPath())) {
            arrangeBundleOnMap(activity, imageView, bundle, null);
            return;
        }

        final Bundle.BundleProperty bundleProperty = (Bundle.BundleProperty) bundle.getProperties().get(Bundle.PropertyType.ICON);
        int bundleWidth;
        int bundleHeight;
        // The requested size is the ICON dimension in pixels, cast to int so fractions are
        // dropped, or 128 by 128 without one.
        if (bundleProperty != null) {
            final Bundle.BundleProperty.Dimension dimension = bundleProperty.getDimension();
            if (dimension == null) {
                Log.d(TAG, "[downloadIcon] The dimension of the bundle is null! We use the default size.");
                bundleWidth = IMAGE_DEFAULT_SIZE;
                bundleHeight = IMAGE_DEFAULT_SIZE;
            } else {
                bundleWidth = (int) dimension.getWidth();
                bundleHeight = (int) dimension.getHeight();
            }
        } else {
            Log.d(TAG, "[downloadIcon] Bundle property is null ");
            bundleWidth = IMAGE_DEFAULT_SIZE;
            bundleHeight = IMAGE_DEFAULT_SIZE;
        }
        final String path = bundle.getIconViewIconPath();

        ImageDownloader.download(activity, path, new SimpleTarget<Drawable>(bundleWidth, bundleHeight) {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Log.e(TAG, "onLoadFailed: error downloading path: " + path);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                Log.d(TAG, "onLoadCleared: name: " + bundle.getName() + " path: " + path);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // The map was destroyed while the icon loaded, so the icon is dropped.
                if (indoorMapBitmap == null) {
                    return;
                }
                // The tag is set only on success, so a failed load is tried again next time. The view keeps the
                // picture, as a later placement with the same tag brings none.
                if (!bundle.isConnected() || path == null || !path.contains("_nc")) {
                    imageView.setImageDrawable(resource);
                    imageView.setTag(BUNDLE_ICON_KEY, bundle.getIconViewIconPath());
                    arrangeBundleOnMap(activity, imageView, bundle, resource);
                }
            }
        });
    }

    /**
     * Set by downloadMap and cleared by destroy; it runs on the first draw of a newly loaded map
     * and starts the icon downloads.
     */
    ViewTreeObserver.OnDrawListener onDrawListener;

    /**
     * Starts the asynchronous map download sized to the home container. When the bitmap arrives it
     * is shown, and the draw listener then loads every bundle icon; positions need the map
     * drawable's size, so icons can be placed only after this.
     */
    private void downloadMap(@NonNull final AppCompatActivity activity, String mapPath, final boolean isSplitScreen) {
        if (!isSplitScreen) {
            mapDownloadingListener.onDownloadMapStarted();
        }

        // With no bundle list, failure is reported and the listener returns without removing
        // itself.
        onDrawListener = () -> {
            if (currentBundles == null) {
                mapDownloadingListener.onDownloadMapFailed();
                return;
            }

            for (BundleData bundle : currentBundles) {
                if (bundle.getProperties().get(Bundle.PropertyType.ICON) != null && bundle.getIconViewIconPath() != null) {
                    ImageView icon;
                    if (bundle.getMapIconImageView() != null) {
                        final BundleData finalBundle = bundle;
                        icon = bundle.getMapIconImageView();
                        downloadIcon(activity, finalBundle, icon);
                    } else {
                        icon = new ImageView(activity);
                        bundle.setMapIconImageView(icon);
                        final BundleData finalBundle = bundle;
                        downloadIcon(activity, finalBundle, icon);
                    }
                }
            }
            // Removal is posted because the platform does not allow removing an OnDrawListener
            // during its own dispatch. Until the post runs, more draws can repeat this loop, and
            // the path tag check in downloadIcon skips loads that have already finished.
            indoorMap.post(() -> indoorMap.getViewTreeObserver().removeOnDrawListener(onDrawListener));
        };

        // The target size is the container's current size, so the container must be laid out by
        // the time reset runs.
        ImageDownloader.downloadMap(activity, mapPath, new SimpleTarget<Bitmap>(container.getWidth(), container.getHeight()) {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mapDownloadingListener.onDownloadMapFailed();
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.d(TAG, "onResourceReady: map downloaded");
                // Registered before the bitmap is set, so the draw that the new bitmap causes runs
                // it.
                indoorMap.getViewTreeObserver().addOnDrawListener(onDrawListener);
                indoorMap.setImageBitmap(resource);
                indoorMap.setVisibility(View.VISIBLE);
                indoorMapBitmap = resource;
                mapDownloadingListener.onDownloadMapCompleted();
            }
        });
    }

    @NonNull
    private String getMapPath() {
        return RESTClient.getInstance().getBaseScheme() + RESTClient.getInstance().getServerAddress() + relativeMapPath;
    }

    /**
     * Once the finger distance has changed by more than MOVE_SENSITIVITY since ACTION_DOWN, each
     * move sets a new target zoom and centre. The event always goes on to the children as
     * ACTION_CANCEL, so icons drop the touch.
     */
    private void processDoubleTouchEvent(MotionEvent ev) {

        // Deltas and last positions are updated before the action is checked, so every event moves
        // the baseline whatever its action.
        final float dx1 = ev.getX(0) - lastdx1;
        lastdx1 = ev.getX(0);
        final float dy1 = ev.getY(0) - lastdy1;
        lastdy1 = ev.getY(0);

        final float dx2 = ev.getX(1) - lastdx2;
        lastdx2 = ev.getX(1);
        final float dy2 = ev.getY(1) - lastdy2;
        lastdy2 = ev.getY(1);

        final float d = (float) Math.hypot(ev.getX(1) - ev.getX(0),
                ev.getY(1) - ev.getY(0));
        final float dd = d - lastd;
        lastd = d;

        final float moved = Math.abs(d - startd);
        switch (ev.getAction()) {

            case MotionEvent.ACTION_MOVE: {
                if (pinching || moved > MOVE_SENSITIVITY) {
                    pinching = true;

                    // d - dd is the previous distance, so the zoom scales by the distance ratio:
                    // fingers moving from 200 to 220 pixels apart at zoom 2 give 2.2. It is at
                    // least 1 here and capped at 4 by smoothZoomTo. The centre moves against the
                    // mean finger motion, divided by zoom to turn screen pixels into container
                    // pixels.
                    smoothZoomTo(Math.max(1f, zoom * d / (d - dd)),
                            zoomX - (dx1 + dx2) * 0.5f / zoom,
                            zoomY - (dy1 + dy2) * 0.5f / zoom);

                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                isLongPress = false;
                startd = d;
                pinching = false;
                break;
            }
            default: {
                isLongPress = false;
                pinching = false;
            }
        }
        ev.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(ev);
    }

    /**
     * A hold of LONG_TOUCH_TIME toggles the zoom, a drag pans while zoomed, and other events go to
     * the children with DOWN and UP mapped into the unzoomed container.
     */
    private void processSingleTouch(MotionEvent ev) {
        final float currentX = ev.getX();
        final float currentY = ev.getY();
        final float moved = (float) Math.hypot(currentX - touchStartX, currentY - touchStartY);
        final float dx = currentX - touchLastX;
        final float dy = currentY - touchLastY;
        touchLastX = currentX;
        touchLastY = currentY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isLongPress = true;
                // Uses the DOWN position. At zoom 1, a hold inside the fitted map zooms to 4
                // around the touch point. When zoomed, a hold anywhere right of MAP_LEFT_MARGIN
                // zooms out to the view centre. actualWidth and actualHeight are 0 until
                // calculatePosition or the split-screen rotate pass has run, and until then no
                // hold zooms in.
                CLickHandler.postDelayed(() -> {
                    if (isLongPress) {
                        if (smoothZoom == 1) {
                            if (currentX > (getWidth() - actualWidth) / 2 && currentX < (getWidth() + actualWidth) / 2 && currentY > (getHeight() - actualHeight) / 2 && currentY < (getHeight() + actualHeight) / 2 && currentX > MAP_LEFT_MARGIN) {
                                smoothZoomTo(4, currentX, currentY);
                            }
                        } else if (currentX > MAP_LEFT_MARGIN) {
                            smoothZoomTo(1, getWidth() / 2f, getHeight() / 2f);
                        }
                        getRootView().invalidate();
                        invalidate();
                    }
                }, LONG_TOUCH_TIME);

                touchStartX = currentX;
                touchStartY = currentY;
                touchLastX = currentX;
                touchLastY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                // A short tap, under 30 pixels of travel, cancels the pending long press; a hold
                // that already fired before the finger lifted has already changed the zoom.
                if (moved < MOVE_SENSITIVITY) {
                    CLickHandler.removeCallbacksAndMessages(null);
                    if (isLongPress) {
                        isLongPress = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Travelling more than MOVE_SENSITIVITY cancels the long press; isLongPress stays
                // set, but only that cancelled runnable reads it, and the next press sets it
                // again.
                if (moved > MOVE_SENSITIVITY) {
                    CLickHandler.removeCallbacksAndMessages(null);
                }

                // Panning runs only while the icon dialog is not shown, and once started, it
                // keeps running even after zoom returns to 1.
                if (!iconViewDialogFragment.isAdded() && (scrolling || smoothZoom > 1f)) {
                    // The first pan move cancels the touch for the children, so an icon under the
                    // finger does not react to the drag.
                    if (!scrolling) {
                        scrolling = true;
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(ev);
                    }
                    // A drag moves the target centre against the finger by dx / zoom in container
                    // pixels. When either of these tests holds it takes one more such step, on top
                    // of the step below that every move makes.
                    if (smoothZoomX - dx / zoom <= ((getWidth() - actualWidth) / 2) + mapLeft / zoom && dx / zoom < 0) {
                        smoothZoomX -= dx / zoom;
                    }
                    if (smoothZoomX - dx / zoom >= getWidth() - ((getWidth() - actualWidth) / 2) - mapLeft / zoom && dx / zoom > 0) {
                        smoothZoomX -= dx / zoom;
                    }
                    smoothZoomX -= dx / zoom;
                    // The vertical step is skipped when it would carry the centre across the top
                    // band while the finger moves down, or across the bottom band while it moves
                    // up; the clamp in dispatchDraw still bounds the centre.
                    if (smoothZoomY - dy / zoom <= ((getHeight() - actualHeight) / 2) + mapTop / zoom && dy / zoom > 0) {
                        return;
                    }
                    if (smoothZoomY - dy / zoom >= getHeight() - ((getHeight() - actualHeight) / 2) - mapTop / zoom && dy / zoom < 0) {
                        return;
                    }
                    smoothZoomY -= dy / zoom;
                    // Every pan move returns here, so pan moves never reach the children.
                    return;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                return;
            default:
        }

        // Inverts the draw matrix for DOWN and UP only: with width 1000, zoom 4 and zoomX 300, x
        // 700 becomes 300 + 200/4 = 350. MOVE events keep screen coordinates.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
            ev.setLocation(zoomX + (currentX - 0.5f * getWidth()) / zoom, zoomY + (currentY - 0.5f * getHeight()) / zoom);
        }

        // While the dialog is shown, the children receive no single-pointer events.
        if (!iconViewDialogFragment.isAdded()) {
            super.dispatchTouchEvent(ev);
        }
    }

    /**
     * First map load: the image view stays hidden until onResourceReady makes it visible, and it
     * gets a white background.
     */
    private void resetMapIfEmpty(@NonNull final AppCompatActivity activity, final boolean isSplitScreen) {
        Log.d(TAG, "[resetMapIfEmpty]");
        indoorMap.setVisibility(INVISIBLE);
        this.downloadMap(activity, this.getMapPath() + mapName, isSplitScreen);

        indoorMap.setBackgroundColor(Color.WHITE);
        indoorMap.setImageBitmap(indoorMapBitmap);
    }

    /**
     * Waits for a layout whose view shape matches the orientation (portrait taller than wide,
     * landscape wider than tall), then removes the listener and runs downloadIcon for each bundle
     * with an ICON property and a path. Icons already tagged with their path are only re-placed.
     * Until such a layout happens the listener stays registered.
     */
    private void resetMapIfExist(@NonNull final AppCompatActivity activity, final int activityScreenOrientation) {
        Log.d(TAG, "[resetMapIfExist]");
        indoorMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "[resetMapIfExist] OnGlobalLayout");

                if (Configuration.ORIENTATION_PORTRAIT == activityScreenOrientation && indoorMap.getHeight() > indoorMap.getWidth() || Configuration.ORIENTATION_LANDSCAPE == activityScreenOrientation && indoorMap.getHeight() < indoorMap.getWidth()) {
                    indoorMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (currentBundles != null && !currentBundles.isEmpty()) {
                        for (BundleData bundle : currentBundles) {
                            if (bundle.getProperties().get(Bundle.PropertyType.ICON) != null && bundle.getIconViewIconPath() != null) {
                                ImageView icon;
                                if (bundle.getMapIconImageView() != null) {
                                    final BundleData finalBundle = bundle;
                                    icon = finalBundle.getMapIconImageView();
                                    downloadIcon(activity, finalBundle, icon);
                                } else {
                                    icon = new ImageView(activity);
                                    bundle.setMapIconImageView(icon);
                                    downloadIcon(activity, bundle, icon);
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "[resetMapIfExist] There are no bundles!");
                    }
                }
            }
        });
    }

    /**
     * Sets only the targets, which dispatchDraw eases toward; the zoom is kept within 1..4, so 6
     * becomes 4.
     */
    private void smoothZoomTo(float zoom, float x, float y) {
        smoothZoom = clamp(1, zoom, 4f);
        smoothZoomX = x;
        smoothZoomY = y;
    }

    /**
     * Math.min(1, 4f) is 1, so the shown and target zoom both snap to 1 and both centres to (x,
     * y), leaving nothing to animate.
     */
    private void zoomTo(float x, float y) {
        this.zoom = Math.min(1, 4f);
        zoomX = x;
        zoomY = y;
        smoothZoomTo(this.zoom, x, y);
    }
}
