/*
 * Hosts a set of camera previews keyed by camera id, tiles them in a grid or shows one full
 * screen, and overlays a bottom menu bar with replay controls. Previews are created and destroyed
 * through this view, and each add, remove, resize or double-tap reruns the grid layout and the
 * border rules. Touches anywhere show the bar and the preview overlays, and a delayed task hides
 * them again. The backward, forward, live and time controls never seek by themselves; they report
 * seeks and full-screen changes to the registered ActionListener, and the caller feeds the played
 * time back through setProgressTime.
 */
package com.pelvalin.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.clientcomponents.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MonitoringView extends RelativeLayout {

  private static final String TAG = MonitoringView.class.getCanonicalName();
  /**
   * Milliseconds the controls stay visible after the last finger lift before controlHideTask hides
   * them.
   */
  private static final int CONTROL_TIMEOUT = 3000;
  /**
   * Seek lengths are in seconds: a press starts at SEEK_STEP and is doubled each second it is
   * held, up to SEEK_MAX (86399, one day minus a second).
   */
  private static final int SEEK_STEP = 15;
  private static final int SEEK_MULTIPLIER = 2;
  private static final int SEEK_MAX = (24 * 3600) - 1;

  private static final float GRID_ELEMENT_ASPECT_RATIO = 1.33f;

  public interface ActionListener {
    void seekTo (MonitoringView view, long toTime);
    void seekWith (MonitoringView view, long withOffset);
    void configurationChanged (MonitoringView view, CameraPreview activeView, String cameraId, boolean fullScreen);
  }

  /**
   * Shared by every instance; the first ten characters ("yyyy-MM-dd") are the part that is shown
   * in bold.
   */
  private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
      Locale.getDefault());

  /**
   * Static counter shared by all instances, so preview ids keep increasing across views; see
   * nextId.
   */
  private static int id = 1000;
  /**
   * Pixels per dp, rounded; it is static and is overwritten by each constructor, so the last view
   * built sets it for all.
   */
  private static int DIP = 1;

  private int borderColor = Color.BLACK;
  private int borderDp = 1;
  private Map<String, CameraPreview> cameras = new TreeMap<>();
  /**
   * Previews whose PTZ was switched off by disableActivePTZ, kept so reEnableAllPTZ turns on
   * exactly those again and no others.
   */
  private List<CameraPreview> disabledPTZ = new ArrayList<>();
  private RelativeLayout videoHolder;
  private LinearLayout menuBarLayout;
  protected int selfWidth, selfHeight;

  private Handler handler = new Handler();
  private long progressTime;
  private boolean isLive = true;

  private ActionListener actionListener;
  private CameraPreview fullScreenVideo;
  /**
   * Hides the menu bar, the preview overlays and PTZ; dispatchTouchEvent cancels it on a press and
   * reposts it on a lift.
   */
  private Runnable controlHideTask = new Runnable() {
    @Override public void run () {
      menuBarLayout.setVisibility(GONE);
      for (CameraPreview preview : cameras.values()) {
        preview.showOverlayContent(false);
        preview.setPTZVisible(false);
      }
    }
  };
  private final Drawable arrowTriple;
  private final Drawable arrow;
  private LinearLayout backwardButton, liveButton, forwardButton, seekToLayout;
  private TextView tvTime, tvSeekTime;
  private ImageView ivSeekTime;
  private LinearLayout seekTimeLayout;

  public MonitoringView (Context context) {
    super(context);
    // DIP has to be set before the seek-time background and buildView, because both size strokes,
    // radii and insets with it; for example, a density of 2.625 rounds to 3 px per dp.
    DIP = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
    seekTimeLayout = new LinearLayout(context);
    GradientDrawable dr = new GradientDrawable();
    dr.setStroke(2 * DIP, Color.WHITE);
    dr.setShape(GradientDrawable.RECTANGLE);
    dr.setCornerRadius(20 * DIP);
    dr.setColor(Color.parseColor("#7f000000"));
    seekTimeLayout.setBackground(dr);
    arrowTriple = ContextCompat.getDrawable(context, R.drawable.arrow_tripple_96);
    arrow = ContextCompat.getDrawable(context, R.drawable.arrow_64);
    buildView(context);
  }

  public Iterator<CameraPreview> cameraPreviews () {
    return cameras.values().iterator();
  }

  /**
   * Adding a preview to videoHolder puts it above the menu bar, so the bar is brought back to the
   * top before the grid and borders are recomputed; the render view is created last, after the
   * preview has its layout.
   */
  public CameraPreview createCameraPreview (final Context context, final String cameraId, SurfaceHolder.Callback callback) throws IllegalArgumentException {
    // Camera ids are unique keys, so a duplicate id is rejected before any view is created.
    if (cameras.containsKey(cameraId)) {
      throw new IllegalArgumentException();
    }
    CameraPreview preview = new CameraPreview(context);
    cameras.put(cameraId, preview);
    preview.setId(nextId());
    videoHolder.addView(preview);
    // PTZ controls are shown only while a single camera is displayed; adding a second camera hides
    // PTZ on all of them.
    if (cameras.size() == 1) {
      preview.setPTZVisible(true);
    }
    else {
      for (CameraPreview p : cameras.values()) {
        p.setPTZVisible(false);
      }
    }
    bringTopLayerToFront();
    resolveGridAlignment();
    resolveBorderStyle();
    preview.createRenderView(callback);
    MonitoringView self = this;
    // Double-tap switches between the grid and full screen for the tapped preview. It does nothing
    // with one camera, because that camera already fills the view.
    preview.setOnDoubleTapListener(view -> {
      if (self.cameras.size() == 1) {
        return;
      }
      if (self.fullScreenVideo == null) {
        self.fullScreenVideo = (CameraPreview) view;
        self.fullScreenVideo.setPTZVisible(true);
        // The listener field is guarded by this view's lock, which setActionListener also takes.
        synchronized (MonitoringView.this) {
          if (actionListener != null) {
            actionListener.configurationChanged(self, self.fullScreenVideo, cameraId, true);
          }
        }
      }
      else {
        self.fullScreenVideo.setPTZVisible(false);
        synchronized (MonitoringView.this) {
          if (actionListener != null) {
            actionListener.configurationChanged(self, self.fullScreenVideo, cameraId, false);
          }
        }
        self.fullScreenVideo = null;
      }
      resolveGridAlignment();
    });
    return preview;
  }

  /**
   * fullScreenVideo is cleared first when it is the removed preview, so resolveGridAlignment goes
   * back to the grid instead of sizing a view that is gone.
   */
  public void destroyCameraPreview (String cameraId) throws IllegalArgumentException, IllegalStateException {
    if (!cameras.containsKey(cameraId)) {
      throw new IllegalArgumentException();
    }
    CameraPreview preview = cameras.remove(cameraId);
    if (preview == fullScreenVideo) {
      fullScreenVideo = null;
    }
    preview.destroyRenderView();
    videoHolder.removeView(preview);
    resolveGridAlignment();
    resolveBorderStyle();
    bringTopLayerToFront();
  }

  public void disablePTZ (String cameraId) throws IllegalArgumentException {
    CameraPreview preview = cameras.get(cameraId);
    if (preview == null) {
      throw new IllegalArgumentException();
    }
    preview.setPTZEnabled(false);
  }

  public void disableReplay () {
    hideSeekControls();
  }

  @Override
  public boolean dispatchTouchEvent (MotionEvent event) {
    // On a press the pending hide is cancelled and the controls are shown; the bar stays hidden
    // while seekToLayout covers the view. On a lift the hide is rescheduled, so the controls
    // vanish CONTROL_TIMEOUT ms after the last lift.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      handler.removeCallbacks(controlHideTask);
      if (seekToLayout.getVisibility() != VISIBLE) {
        menuBarLayout.setVisibility(VISIBLE);
      }
      for (CameraPreview preview : cameras.values()) {
        preview.showOverlayContent(true);
        // PTZ is made visible again only on previews where it is enabled, so PTZ switched off by a
        // backward seek stays hidden.
        if (preview.isPTZEnabled()) {
          preview.setPTZVisible(true);
        }
      }
    }
    else if (event.getAction() == MotionEvent.ACTION_UP) {
      handler.postDelayed(controlHideTask, CONTROL_TIMEOUT);
    }
    super.dispatchTouchEvent(event);
    return false;
  }

  public void enablePTZ (String cameraId) throws IllegalArgumentException {
    CameraPreview preview = cameras.get(cameraId);
    if (preview == null) {
      throw new IllegalArgumentException();
    }
    preview.setPTZEnabled(true);
  }

  public void enableReplay () {
    showSeekControls();
  }

  public CameraPreview getPreview (String cameraId) throws IllegalArgumentException {
    if (!cameras.containsKey(cameraId)) {
      throw new IllegalArgumentException();
    }
    return cameras.get(cameraId);
  }

  public long getProgressTime () {
    return progressTime;
  }

  public boolean isInLiveMode () {
    return isLive;
  }

  /**
   * Errors from a single preview's destroyRenderView are swallowed so that the remaining previews
   * are still torn down before the map is cleared.
   */
  public void resetState () {
    for (CameraPreview preview : cameras.values()) {
      try {
        preview.destroyRenderView();
      }
      catch (Exception e) {
      }
    }
    videoHolder.removeAllViews();
    cameras.clear();
    fullScreenVideo = null;
  }

  public synchronized void setActionListener (ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  public void setGridBorder (int width, int color) {
    borderDp = width;
    borderColor = color;
    resolveBorderStyle();
  }

  /**
   * Passing true reselects the live button and clears each preview's info text; passing false only
   * changes the flag.
   */
  public void setLive (boolean value) {
    this.isLive = value;
    if (isLive) {
      liveButton.setBackground(buildButtonBackground(liveButton.getContext(), true, false, false));
      for (CameraPreview preview : cameras.values()) {
        preview.setInfo("");
      }
    }
  }

  public void setProgressTime (long time) {
    // Long.MAX_VALUE is the same marker the live button sends through seekTo, so it is not shown
    // as a date.
    if (time == Long.MAX_VALUE) {
      return;
    }
    progressTime = time;
    SpannableString spannableString = new SpannableString(dateFormatter.format(new Date(time)));
    // Bolds the date part, the first 10 characters, of the formatted time.
    spannableString.setSpan(
        new StyleSpan(android.graphics.Typeface.BOLD), // Span to add
        0,                                             // Start of the span (inclusive)
        "2000-01-01".length(),                         // End of the span (exclusive)
        0                                              // Do not extend the span when text add later
    );
    tvTime.setText(spannableString);
    tvTime.invalidate();
  }

  public void setStateToAll (CameraView.State state) {
    for (CameraPreview preview : cameras.values()) {
      preview.setState(state);
    }
  }

  public void setTitle (String cameraId, String title) throws IllegalArgumentException {
    CameraPreview preview = cameras.get(cameraId);
    if (preview == null) {
      throw new IllegalArgumentException();
    }
    preview.setTitle(title);
  }

  protected void bringToFront (View view) {
    view.bringToFront();
    view.requestLayout();
    view.invalidate();
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    this.selfWidth = w;
    this.selfHeight = h;
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout () {
        resolveGridAlignment();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
    super.onSizeChanged(w, h, oldw, oldh);
  }

  private static int nextId () {
    // After the counter overflows to a negative value it restarts at 1000, so ids stay at 1000 or
    // above; the first call returns 1001.
    if (++id < 1000)
      id = 1000;
    return id;
  }

  private void bringTopLayerToFront () {
    menuBarLayout.bringToFront();
    menuBarLayout.requestLayout();
    menuBarLayout.invalidate();
  }

  /**
   * Layers, bottom to top: an indicator in the secondary color over the full bounds; the fill
   * color, raised 5 dp when selected so a 5 dp indicator strip shows at the bottom; a black band
   * inset 15 dp top and bottom; and a band of the fill color over it, inset 2 dp on the left when
   * withLine and on the right when bottomFull, which leaves thin black side edges.
   */
  private Drawable buildButtonBackground (Context context, boolean selected, boolean withLine, boolean bottomFull) {
    int color;
    if (selected) {
      color = ContextCompat.getColor(context, R.color.ink10);
    }
    else {
      color = ContextCompat.getColor(context, R.color.ink17);
    }
    ShapeDrawable selectionIndicator = new ShapeDrawable();
    selectionIndicator.getPaint().setColor(ContextCompat.getColor(context, R.color.colorSecondary));
    ShapeDrawable topLayer = new ShapeDrawable();
    topLayer.getPaint().setColor(color);
    ShapeDrawable bottomLayer = new ShapeDrawable();
    bottomLayer.getPaint().setColor(Color.BLACK);
    ShapeDrawable bottomLineLayer = new ShapeDrawable();
    bottomLineLayer.getPaint().setColor(color);
    Drawable layers[] = new Drawable[]{ selectionIndicator, topLayer, bottomLayer, bottomLineLayer };
    LayerDrawable layerDrawable = new LayerDrawable(layers);
    layerDrawable.setLayerInset(0, 0, 0, 0, 0);
    layerDrawable.setLayerInset(1, 0, 0, 0, selected ? 5 * DIP : 0);
    layerDrawable.setLayerInset(2, 0, 15 * DIP, 0, 15 * DIP);
    layerDrawable.setLayerInset(3, withLine ? 2 * DIP : 0, 15 * DIP, bottomFull ? 2 * DIP : 0, 15 * DIP);
    return layerDrawable;
  }

  private void buildView (final Context context) {
    // Children are added bottom to top: videos, then the seek-interval bubble, then the menu bar,
    // then seekToLayout; later calls to bringToFront change this order.
    videoHolder = new RelativeLayout(context);
    videoHolder.setBackgroundColor(Color.BLACK);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    videoHolder.setLayoutParams(params);
    addView(videoHolder);

    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    seekTimeLayout.setLayoutParams(params);
    seekTimeLayout.setGravity(Gravity.CENTER);
    seekTimeLayout.setPadding(20 * DIP, 10 * DIP, 20 * DIP, 10 * DIP);
    seekTimeLayout.setVisibility(GONE);
    addView(seekTimeLayout);

    ivSeekTime = new ImageView(context);
    // A new ImageView has no drawable yet, so this check passes and the triple arrow is set.
    if (!arrowTriple.equals(ivSeekTime.getDrawable())) {
      ivSeekTime.setImageDrawable(arrowTriple);
    }
    ivSeekTime.setLayoutParams(new LinearLayout.LayoutParams(40 * DIP, 40 * DIP));
    seekTimeLayout.addView(ivSeekTime);

    tvSeekTime = new TextView(context);
    tvSeekTime.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    tvSeekTime.setTextColor(Color.WHITE);
    tvSeekTime.setTextSize(20f);
    tvSeekTime.setSingleLine();
    tvSeekTime.setPadding(20 * DIP, 0, 0, 0);
    seekTimeLayout.addView(tvSeekTime);

    menuBarLayout = new LinearLayout(context);
    menuBarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ink17));
    menuBarLayout.setAlpha(0.6f);
    menuBarLayout.setGravity(Gravity.CENTER);
    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    menuBarLayout.setLayoutParams(params);
    menuBarLayout.setVisibility(GONE);
    addView(menuBarLayout);

    // backward button
    backwardButton = new LinearLayout(context);
    backwardButton.setBackground(buildButtonBackground(context, false, false, true));
    backwardButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    backwardButton.setGravity(Gravity.CENTER);
    ImageView imageView = new ImageView(context);
    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20 * DIP));
    backwardButton.addView(imageView);
    imageView.setImageDrawable(arrow);
    imageView.setRotation(180);
    backwardButton.setOnTouchListener(new OnTouchListener() {
      // State for one press: time holds the seek length in seconds, inc lets the repeating task
      // keep doubling it, and stepTask is kept so it can be removed.
      private long time = SEEK_STEP;
      private boolean inc;
      private Runnable stepTask;

      @Override public boolean onTouch (View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            backwardButton.setBackground(buildButtonBackground(context, true, false, true));
            // Rewinding away from live turns off active PTZ; the live button turns it back on
            // through reEnableAllPTZ.
            if (isLive) {
              disableActivePTZ();
            }
            tvSeekTime.setText(toSeekInterval(SEEK_STEP));
            ivSeekTime.setRotation(180);
            seekTimeLayout.setVisibility(VISIBLE);
            bringToFront(seekTimeLayout);
            inc = true;
            backwardButton.removeCallbacks(stepTask);
            // Doubles the interval once a second while the button is held: 15, 30, 60, 120 and so
            // on, capped at 86399. Releasing after about 2.5 s sends 60 s, which is -60000 ms.
            backwardButton.postDelayed(stepTask = new Runnable() {
              @Override public void run () {
                if (inc) {
                  time *= SEEK_MULTIPLIER;
                  if (time > SEEK_MAX)
                    time = SEEK_MAX;
                  tvSeekTime.setText(toSeekInterval(time));
                  backwardButton.postDelayed(this, 1000);
                }
              }
            }, 1000);
            break;
          case MotionEvent.ACTION_UP:
            backwardButton.setBackground(buildButtonBackground(context, false, false, true));
            backwardButton.removeCallbacks(stepTask);
            inc = false;
            seekTimeLayout.setVisibility(GONE);
            synchronized (MonitoringView.this) {
              if (actionListener != null) {
                // The length is converted from seconds to milliseconds and negated for a backward
                // seek.
                actionListener.seekWith(MonitoringView.this, -1000L * time);
              }
            }
            if (isLive) {
              isLive = false;
              liveButton.setBackground(buildButtonBackground(context, false, false, false));
            }
            time = SEEK_STEP;
            break;
          // A cancelled press resets the same state as a lift but sends no seek.
          case MotionEvent.ACTION_CANCEL:
            backwardButton.setBackground(buildButtonBackground(context, false, false, true));
            backwardButton.removeCallbacks(stepTask);
            inc = false;
            seekTimeLayout.setVisibility(GONE);
            time = SEEK_STEP;
            break;
        }
        return true;
      }
    });
    backwardButton.setVisibility(GONE);
    menuBarLayout.addView(backwardButton);

    // time text view
    tvTime = new TextView(context);
    SpannableString spannableString = new SpannableString("0000-00-00 00:00:00");
    spannableString.setSpan(
        new StyleSpan(android.graphics.Typeface.BOLD), // Span to add
        0,                                             // Start of the span (inclusive)
        "2000-01-01".length(),                         // End of the span (exclusive)
        0                                              // Do not extend the span when text add later
    );
    tvTime.setText(spannableString);
    tvTime.setGravity(Gravity.CENTER);
    tvTime.setTextColor(Color.BLACK);
    tvTime.setTextSize(20f);
    tvTime.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
    menuBarLayout.addView(tvTime);

    // forward button
    forwardButton = new LinearLayout(context);
    forwardButton.setBackground(buildButtonBackground(context, false, true, true));
    forwardButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    forwardButton.setGravity(Gravity.CENTER);
    imageView = new ImageView(context);
    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20 * DIP));
    forwardButton.addView(imageView);
    imageView.setImageDrawable(arrow);
    forwardButton.setOnTouchListener(new OnTouchListener() {
      private long time = SEEK_STEP;
      private boolean inc;
      private Runnable stepTask;

      @Override public boolean onTouch (View view, MotionEvent motionEvent) {
        // Forward touches are not handled while live; returning false lets the event go on to
        // other handlers.
        if (isLive) {
          return false;
        }
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            forwardButton.setBackground(buildButtonBackground(context, true, true, true));
            tvSeekTime.setText(toSeekInterval(SEEK_STEP));
            ivSeekTime.setRotation(0);
            seekTimeLayout.setVisibility(VISIBLE);
            bringToFront(seekTimeLayout);
            inc = true;
            forwardButton.removeCallbacks(stepTask);
            forwardButton.postDelayed(stepTask = new Runnable() {
              @Override public void run () {
                if (inc) {
                  time *= SEEK_MULTIPLIER;
                  if (time > SEEK_MAX)
                    time = SEEK_MAX;
                  tvSeekTime.setText(toSeekInterval(time));
                  forwardButton.postDelayed(this, 1000);
                }
              }
            }, 1000);
            break;
          case MotionEvent.ACTION_UP:
            forwardButton.setBackground(buildButtonBackground(context, false, true, true));
            forwardButton.removeCallbacks(stepTask);
            inc = false;
            seekTimeLayout.setVisibility(GONE);
            synchronized (MonitoringView.this) {
              if (actionListener != null) {
                actionListener.seekWith(MonitoringView.this, 1000L * time);
              }
            }
            time = SEEK_STEP;
            break;
          case MotionEvent.ACTION_CANCEL:
            forwardButton.setBackground(buildButtonBackground(context, false, true, true));
            forwardButton.removeCallbacks(stepTask);
            inc = false;
            seekTimeLayout.setVisibility(GONE);
            time = SEEK_STEP;
            break;
        }
        return true;
      }
    });
    forwardButton.setVisibility(GONE);
    menuBarLayout.addView(forwardButton);

    // live button
    liveButton = new LinearLayout(context);
    liveButton.setBackground(buildButtonBackground(context, true, false, false));
    liveButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    liveButton.setGravity(Gravity.CENTER);
    TextView textView = new TextView(context);
    liveButton.addView(textView);
    textView.setText(R.string.label_live);
    textView.setTextSize(18f);
    textView.setTextColor(Color.BLACK);
    textView.setSingleLine();
    // Only acts when not already live: it restores the PTZ that rewinding turned off, asks the
    // listener to seek to Long.MAX_VALUE, and clears the preview info.
    liveButton.setOnClickListener(view -> {
      if (!isLive) {
        liveButton.setBackground(buildButtonBackground(context, true, false, false));
        reEnableAllPTZ();
        synchronized (MonitoringView.this) {
          if (actionListener != null) {
            actionListener.seekTo(MonitoringView.this, Long.MAX_VALUE);
          }
        }
        for (CameraPreview preview : cameras.values()) {
          preview.setInfo("");
        }
        isLive = true;
      }
    });
    liveButton.setVisibility(GONE);
    menuBarLayout.addView(liveButton);

    // seek-to layout
    seekToLayout = new LinearLayout(context);
    seekToLayout.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    seekToLayout.setGravity(Gravity.CENTER);
    seekToLayout.setVisibility(GONE);
    // Any touch on this full-size layer hides it, and the touch is consumed.
    seekToLayout.setOnTouchListener((view, motionEvent) -> {
      seekToLayout.setVisibility(GONE);
      return true;
    });
    // seek-to layout end

    addView(seekToLayout);
    // Posted once at build time so the hide task also runs when nothing has been touched yet.
    handler.postDelayed(controlHideTask, CONTROL_TIMEOUT);
  }

  /**
   * Fits cells with a width-to-height ratio of 1.33 into rows×cols and returns the area of one
   * cell. Width comes from the columns first; if the rows are then too tall, height comes from the
   * rows instead. At 1200×900 with 2×2, 600/1.33≈451 gives 902 in total, which is over 900, so the
   * cell becomes 450 tall and 598.5 wide.
   */
  private float calculateGridElementSurface (int rows, int cols) {
    // selfWidth/cols and selfHeight/rows use integer division before being converted to float.
    float width = selfWidth / cols;
    float height = width / GRID_ELEMENT_ASPECT_RATIO;
    if (rows * height > selfHeight) {
      height = selfHeight / rows;
      width = height * GRID_ELEMENT_ASPECT_RATIO;
    }
    return width * height;
  }

  /**
   * Only previews with PTZ enabled at this moment are recorded, so a later reEnableAllPTZ does not
   * turn on PTZ that was already off.
   */
  private void disableActivePTZ () {
    for (CameraPreview preview : cameras.values()) {
      if (preview.isPTZEnabled()) {
        preview.setPTZEnabled(false);
        disabledPTZ.add(preview);
      }
    }
  }

  /**
   * Starts with one column and adds columns while the cell area grows. The row count is the
   * ceiling of items divided by columns. At 1200×900 with 4 items: 1 column gives about 67331, 2
   * columns (2 rows) give about 269325, and 3 columns (2 rows) give about 120300, so 2×2 is
   * returned.
   */
  private Pair<Integer, Integer> gerOptimalGridRowCol (int items) {
    int bestRows = items;
    int bestCols = 1;
    float bestSurface = calculateGridElementSurface(bestRows, bestCols);
    boolean keepGoing = false;
    // keepGoing is set once an extra column stops enlarging the cell, which ends the loop.
    while (!keepGoing) {
      int rows = items / (bestCols + 1);
      if (items % (bestCols + 1) > 0) {
        rows += 1;
      }
      float surface = calculateGridElementSurface(rows, bestCols + 1);
      if (surface > bestSurface) {
        bestCols += 1;
        bestRows = rows;
        bestSurface = surface;
      }
      else {
        keepGoing = true;
      }
    }
    return new Pair<>(bestRows, bestCols);
  }

  /**
   * Also removes the time's click listener, so the date picker cannot be opened while replay is
   * off.
   */
  private void hideSeekControls () {
    tvTime.setOnClickListener(null);
    backwardButton.setVisibility(GONE);
    forwardButton.setVisibility(GONE);
    liveButton.setVisibility(GONE);
  }

  private void reEnableAllPTZ () {
    for (CameraPreview preview : disabledPTZ) {
      preview.setPTZEnabled(true);
    }
    disabledPTZ.clear();
  }

  /**
   * Several cameras get the configured border; a single camera is drawn with none, and with no
   * cameras nothing is changed.
   */
  private void resolveBorderStyle () {
    if (cameras.size() > 1) {
      for (CameraPreview preview : cameras.values()) {
        preview.setBorderStyle(borderDp, borderColor);
      }
    }
    else if (cameras.size() == 1) {
      cameras.values().iterator().next().setBorderStyle(0, 0);
    }
  }

  private void resolveGridAlignment () {
    if (cameras.isEmpty()) {
      return;
    }
    // In full screen the other previews are shrunk to 1×1 at a 1 px margin instead of being
    // removed, so their render views stay in the layout.
    if (fullScreenVideo != null) {
      for (int i = 0; i < videoHolder.getChildCount(); ++i) {
        View view = videoHolder.getChildAt(i);
        if (view.equals(fullScreenVideo)) {
          view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else {
          LayoutParams params = new LayoutParams(1, 1);
          params.leftMargin = 1;
          params.topMargin = 1;
          view.setLayoutParams(params);
        }
      }
      fullScreenVideo.bringToFront(fullScreenVideo);
    }
    else {
      Pair<Integer, Integer> gridSize = gerOptimalGridRowCol(cameras.size());
      // Cells take the full view divided evenly, without the 1.33 ratio; previews are placed in
      // map order, row by row. At 1200×900 on a 2×2 grid the second preview gets margins of 600
      // and 0.
      int width = selfWidth / gridSize.second;
      int height = selfHeight / gridSize.first;
      Iterator<CameraPreview> iterator = cameras.values().iterator();
      for (int row = 0; row < gridSize.first && iterator.hasNext(); ++row) {
        for (int col = 0; col < gridSize.second && iterator.hasNext(); ++col) {
          LayoutParams params = new LayoutParams(width, height);
          params.leftMargin = col * width;
          params.topMargin = row * height;
          iterator.next().setLayoutParams(params);
        }
      }
    }
  }

  /**
   * Tapping the time hides the bar and opens a date picker and then a time picker, both starting
   * from progressTime. The chosen minute, with seconds at zero in the default time zone, is sent
   * through seekTo, and if the view was live it leaves live and turns off active PTZ.
   */
  private void showSeekControls () {
    MonitoringView self = this;
    tvTime.setOnClickListener(view -> {
      self.menuBarLayout.setVisibility(GONE);
      final Calendar c = Calendar.getInstance();
      c.setTimeInMillis(self.progressTime);
      DatePickerDialog.OnDateSetListener datePickerListener = (view1, selectedYear, selectedMonth, selectedDay) -> {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.Pelvalin_Theme_DateTimePicker,
            (view11, selectedHour, selectedMinute) -> {
              Calendar calendar = new GregorianCalendar(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
              synchronized (MonitoringView.this) {
                if (actionListener != null) {
                  actionListener.seekTo(self, calendar.getTimeInMillis());
                }
              }
              if (self.isLive) {
                self.isLive = false;
                self.liveButton.setBackground(buildButtonBackground(liveButton.getContext(), false, false, false));
                disableActivePTZ();
              }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.show();
      };
      new DatePickerDialog(getContext(), R.style.Pelvalin_Theme_DateTimePicker, datePickerListener,
          c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    });
    backwardButton.setVisibility(VISIBLE);
    forwardButton.setVisibility(VISIBLE);
    liveButton.setVisibility(VISIBLE);
  }

  /**
   * Formats seconds as zero-padded hh:mm:ss; for example, 3725 gives 1 hour, 125/60=2 minutes and
   * 3725%60=5 seconds, so "01:02:05". Hours are not wrapped, but SEEK_MAX keeps them at or below
   * 23.
   */
  private String toSeekInterval (long time) {
    int hours, minutes, seconds;
    hours = (int) (time / 3600);
    minutes = (int) ((time % 3600) / 60);
    seconds = (int) (time % 60);
    return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
  }
}
