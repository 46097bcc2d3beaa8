/*
 * A RelativeLayout that shows a camera feed, stacking a render container (a preview ImageView plus
 * an optional SurfaceView), a transparent no-video layer, a centred spinner and a bottom-right
 * info text. setState picks which of these layers are visible and reports the state to the
 * listener. onSizeChanged and setVideoResolution both lead to resolveLayout, which sizes the
 * render container from the view width and the video aspect ratio. createRenderView and
 * destroyRenderView must alternate: the first throws if a surface already exists, the second if
 * none exists. Every background change edits the one GradientDrawable built in createLayout.
 */
package com.pelvalin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;

public class CameraView extends RelativeLayout {

    /**
     * setState maps each value to overlay visibility; INIT, NO_VIDEO and VIDEO_ERROR all show the
     * same layers.
     */
    public enum State {
        INIT,
        VIDEO,
        NO_VIDEO,
        LOADING_VIDEO,
        VIDEO_ERROR,
    }

    /**
     * onVideoStateChange fires on every setState call, even when the state is unchanged;
     * onSizeChangedListener fires only from resolveLayout while the state is VIDEO.
     */
    public interface CameraViewListener {
        public void onSizeChangedListener(int width, int height);
        public void onVideoStateChange(State state);
    }

    private CameraViewListener cameraViewListener;

    /**
     * Set by onSizeChanged and zero until the first layout pass; resolveLayout reads only
     * selfWidth.
     */
    protected int selfWidth;
    protected int selfHeight;
    /**
     * Zero until setVideoResolution is called, and a zero in either one makes resolveLayout return
     * without changing anything.
     */
    private int videoWidth;
    private int videoHeight;
    private int backgroundColor = Color.BLACK;

    protected boolean hasAudio;
    protected boolean hasVideo;
    protected RelativeLayout noVideoLayout;
    protected RelativeLayout renderLayout;
    protected ImageView iv;
    protected SurfaceView sv;
    private TextView tvInfo;
    private ProgressBar progressBar;
    /**
     * Null until setState is first called, so getState returns null before then.
     */
    protected State currentState;

    public CameraView(Context context) {
        super(context);

        createLayout(context);
    }

    /**
     * Resolves the layout first so that the size check below sees the container's current
     * parameters rather than stale ones.
     */
    public void createRenderView(SurfaceHolder.Callback callback)
            throws IllegalStateException {

        resolveLayout(); //--- make sure layout has resolved

        //--- exception if there's surfaceview now
        if (sv != null) {
            throw new IllegalStateException();
        }

        //--- exception if layout size is out of bound
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics tDM = new DisplayMetrics();
        Display tDisplay = wm.getDefaultDisplay();
        tDisplay.getMetrics(tDM);

        // MATCH_PARENT is -1, so unresolved parameters always pass the parameter checks. On a
        // 1080x1920 display a resolved width of 1080 passes, while 1200 throws.
        if (renderLayout.getLayoutParams().width > tDM.widthPixels ||
                renderLayout.getWidth() > tDM.widthPixels ||
                renderLayout.getLayoutParams().height > tDM.heightPixels ||
                renderLayout.getHeight() > tDM.heightPixels) {

            throw new IllegalStateException(new InvalidParameterException());
        }

        // Added after the preview ImageView inside renderLayout, so the surface draws above the
        // preview image.
        sv = new SurfaceView(getContext());
        RelativeLayout.LayoutParams svLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        sv.setLayoutParams(svLayoutParams);

        if (callback != null) {
            sv.getHolder().addCallback(callback);
        }

        renderLayout.addView(sv);

        // Restores the stacking order of the overlays over renderLayout after the render tree has
        // changed.
        bringTopLayerToFront();

        // The cast requires the background to still be a GradientDrawable; if anything replaces it
        // with another drawable type, this throws ClassCastException.
        GradientDrawable gd = (GradientDrawable) getBackground();
        gd.setColor(backgroundColor);
        setBackground(gd);

        setInfo("");
    }

    /**
     * Removes only the SurfaceView; the preview ImageView stays in renderLayout.
     */
    public void destroyRenderView() throws IllegalStateException {
        if (sv == null) {
            throw new IllegalStateException();
        }

        renderLayout.removeView(sv);
        sv = null;

        GradientDrawable gd = (GradientDrawable) getBackground();
        gd.setColor(backgroundColor);
        setBackground(gd);
    }

    public ImageView getImageView() {
        return iv;
    }

    public SurfaceView getRenderView() {
        return sv;
    }

    public CameraView.State getState() {
        return currentState;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasRenderView() {
        return (sv != null);
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public void setAudioState(boolean state) {
        hasAudio = state;
    }

    /**
     * Recolours the existing GradientDrawable, keeping any border stroke in place. The colour is
     * stored so that creating and destroying the render view reapply it.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;

        GradientDrawable gd = (GradientDrawable) getBackground();
        gd.setColor(backgroundColor);
        setBackground(gd);
    }

    /**
     * Converts width from dp to pixels; for example, 2 dp at density 3 gives 6 px. Both full-size
     * layers then get matching margins so they sit inside the stroke.
     */
    public void setBorderStyle(int width, int color) {
        int pixels = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics()));

        GradientDrawable gd = (GradientDrawable) getBackground();
        gd.setStroke(pixels, color);
        setBackground(gd);

        //--- renderLayout
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)renderLayout.getLayoutParams();
        params.setMargins(pixels, pixels, pixels, pixels);
        renderLayout.setLayoutParams(params);

        //--- noVideoLayout
        params = (RelativeLayout.LayoutParams)noVideoLayout.getLayoutParams();
        params.setMargins(pixels, pixels, pixels, pixels);
        noVideoLayout.setLayoutParams(params);

        //--- tvInfo
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) tvInfo.getLayoutParams();
        // These margins use width directly as pixels, with no dp conversion, so a width of 2 gives
        // 4 px on every side.
        params2.leftMargin = width * 2;
        params2.rightMargin = params2.leftMargin;
        params2.topMargin = params2.leftMargin;
        params2.bottomMargin = params2.leftMargin;
        tvInfo.setLayoutParams(params2);
    }

    public void setCameraViewListener(CameraViewListener listener) {
        this.cameraViewListener = listener;
    }

    public void setInfo(String info) {
        tvInfo.setText(info);
    }

    /**
     * The listener is called before the visibilities change, so the views it sees still reflect
     * the previous state.
     */
    public void setState(State state) {
        currentState = state;

        if (cameraViewListener != null) {
            cameraViewListener.onVideoStateChange(currentState);
        }

        if (state == State.VIDEO) {

            noVideoLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tvInfo.setVisibility(View.VISIBLE);

        } else if (state == State.NO_VIDEO || state == State.INIT) {

            noVideoLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);

        } else if (state == State.LOADING_VIDEO) {

            noVideoLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.GONE);

        } else if (state == State.VIDEO_ERROR) {

            noVideoLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);

        }

        // Re-stacks the layers so the overlays made visible above stay on top of the render
        // content.
        bringTopLayerToFront();
    }

    /**
     * If this runs before the first onSizeChanged, selfWidth is still 0 and resolveLayout sizes
     * the container to 0x0.
     */
    public void setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        resolveLayout();
    }

    public void setVideoState(boolean state) {
        hasVideo = state;
    }

    public void showOverlayContent(boolean show) {
        if (show) {
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
        }
    }

    //================================================================
    // Helper functions
    //================================================================

    protected void bringToFront(View view) {
        // Raises the view to the top of its parent's child order, then requests a layout and a
        // redraw so the new order takes effect.
        view.bringToFront();
        view.requestLayout();
        view.invalidate();
    }

    /**
     * The view raised last ends up on top, giving tvInfo over progressBar over noVideoLayout over
     * renderLayout.
     */
    protected void bringTopLayerToFront() {

        bringToFront(renderLayout);
        bringToFront(noVideoLayout);
        bringChildToFront(progressBar);
        bringToFront(tvInfo);
    }

    /**
     * Stores the new size, then defers resolveLayout to the next global layout pass. The listener
     * removes itself after running, so each size change resolves the layout once.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //--- save for future use
        selfWidth = w;
        selfHeight = h;

        //--- resolve later - some thing may not init here
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        resolveLayout();

                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Width is always selfWidth and height is selfWidth divided by the video's width-to-height
     * ratio. For example, 720x1280 video at a width of 540 gives a ratio of 0.5625 and a height of
     * 960; 640x480 video at a width of 1080 gives a height of 810. The height is not limited to
     * selfHeight.
     */
    protected void resolveLayout() {
        //--- size of the video is not yet know, return
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        int width, height;

        float aspectRatio = (float)videoWidth / (float)videoHeight;
        if (aspectRatio < 1) {
            width = selfWidth;
            height = Math.round(selfWidth / aspectRatio);
        } else {
            width = selfWidth;
            height = Math.round(selfWidth / aspectRatio);
        }

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)renderLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        // -1 is RelativeLayout.TRUE here, so the container stays centred when it is taller or
        // shorter than the view.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        renderLayout.setLayoutParams(params);

        //--- notify listener if one is set
        if (cameraViewListener != null && currentState == State.VIDEO) {
            cameraViewListener.onSizeChangedListener(width, height);
        }
    }

    /**
     * Children are added in back-to-front order: render container, no-video layer, spinner, info
     * text. bringTopLayerToFront later restores this same order.
     */
    private void createLayout(Context context) {
        //--- customize the background
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(backgroundColor);
        setBackground(gd);

        //--- RelativeLayout: renderHolder
        renderLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams renderLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        renderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        renderLayout.setLayoutParams(renderLayoutParams);
        addView(renderLayout);

        //--- ImageView for preview
        iv = new ImageView(context);
        RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ivLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        iv.setLayoutParams(ivLayoutParams);
        renderLayout.addView(iv);

        //--- RelativeLayout for no video
        noVideoLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams noVideoLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        noVideoLayout.setLayoutParams(noVideoLayoutParams);
        // Transparent, so while it is visible the render content and the border background still
        // show through.
        noVideoLayout.setBackgroundColor(Color.TRANSPARENT);
        addView(noVideoLayout);

        //--- progressbar
        progressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        progressBar.setLayoutParams(pbParams);
        progressBar.setIndeterminate(true);
        // Stays hidden until setState(LOADING_VIDEO) makes it visible.
        progressBar.setVisibility(View.GONE);
        addView(progressBar);

        //--- TextView for info
        tvInfo = new TextView(context);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the info text to the bottom-right corner; setBorderStyle later adds margins to keep
        // it clear of the border.
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        tvInfo.setLayoutParams(tvParams);

        tvInfo.setShadowLayer(2, 0, 0, Color.BLACK);
        tvInfo.setTextColor(Color.WHITE);
        // Hidden until setState(VIDEO) or showOverlayContent(true) is called.
        tvInfo.setVisibility(View.GONE);
        addView(tvInfo);
    }

}
