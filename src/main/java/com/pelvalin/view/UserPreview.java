/*
 * Extends a camera view with a centered overlay showing a user picture inside a shadow frame, a
 * bold name label and a row of audio and video icons. The overlay is built once in the constructor
 * and added to the inherited noVideoLayout, and resolveLayout sizes it from the inherited
 * selfWidth and selfHeight. While action buttons are enabled, pressing shows the icon row and
 * releasing schedules a Handler task that hides it three seconds later. Tapping an icon only
 * reports the negated inherited audio or video flag to a registered listener. The picture comes
 * from a bundled asset, a given Drawable, or a URL fetched on an AsyncTask.
 */
package com.pelvalin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UserPreview extends CameraView {
	
	// ----------------------------------
	// Constants
	// ----------------------------------
	
	/**
	 * Debug: log tag.
	 */
	private static final String LOG_TAG = "UserPreview";
	
	/**
	 * Milliseconds the control row stays visible after enabling or after the last touch release,
	 * before controlHideTask runs.
	 */
	private static final int CONTROL_TIMEOUT = 3000;
	
	// ----------------------------------
	// Attributes
	// ----------------------------------
	
	private MediaStateListener listener;
	
	/** 
	 * Layout holding the actual informational elements.
	 */
	private LinearLayout userLayout;	
	/**
	 * Wraps ivUser; the padding and translucent background set in setUserBorderStyle draw the
	 * shadow frame around the picture.
	 */
	private LinearLayout shadowLayout;
	/**
	 * Horizontal row holding the audio and video icons; it starts GONE.
	 */
	private LinearLayout controlLayout;
	
	/**
	 * ImageView holding buddy icon placeholder.
	 */
	private ImageView ivUser;
	
	/**
	 * Display name textview.
	 */
	private TextView tvName;
	
	/**
	 * Audio control icon.
	 */
	private ImageView ivAudio;
	
	/**
	 * Video control icon.
	 */
	private ImageView ivVideo;
	
	/**
	 * Bound to the constructing thread's Looper, so controlHideTask runs on that thread.
	 */
	private Handler handler = new Handler();	
	/**
	 * After hiding, layers are re-stacked so the user overlay stays above the render view.
	 */
	private Runnable controlHideTask = new Runnable() {
		public void run() {
			controlLayout.setVisibility(View.GONE);
			bringTopLayerToFront();
		}			
	};
	
	/**
	 * Gates the touch-driven showing and hiding of the control row in dispatchTouchEvent.
	 */
	private boolean actionEnabled;
	
	/**
	 * Called from the icon click handlers while this view's monitor is held; the boolean is the
	 * negation of the current inherited flag.
	 */
	public interface MediaStateListener {
		
		public void onAudioChanged(CameraView viewer, boolean audioMuted);
		public void onVideoChanged(CameraView viewer, boolean cameraPaused);
		
	}
	
	// ----------------------------------
	// Constructors
	// ----------------------------------
	
	public UserPreview(Context context) {
		super(context);
		
		// Builds the overlay views, which the setters below use without null checks.
		extendLayout();
	}
	
	// ----------------------------------
	// Public methods
	// ----------------------------------
	
	@Override
	public void createRenderView(SurfaceHolder.Callback callback) throws IllegalStateException {
		super.createRenderView(callback);
		// Re-stacks after the surface is created so the user overlay is drawn above it.
		bringTopLayerToFront();
	}
	
	@Override
	public void destroyRenderView() throws IllegalStateException {
		super.destroyRenderView();
		bringTopLayerToFront();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch affects the controls only when actions are enabled and sv is non-null.
		if (actionEnabled && sv != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Cancelling the pending hide keeps the row up during a press; the hide is
				// re-armed on release, so the row disappears CONTROL_TIMEOUT ms after the last
				// finger lifts.
				handler.removeCallbacks(controlHideTask);
				controlLayout.setVisibility(View.VISIBLE);
				bringToFront(userLayout);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {				
				handler.postDelayed(controlHideTask, CONTROL_TIMEOUT);
			}
		}
		// Children still get the event, so icon clicks work, but true is returned whatever they
		// do, consuming every gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}
	
	public void setActionButtonsEnabled(boolean enabled) {
		
		this.actionEnabled = enabled;
		
		if (enabled) {
			controlLayout.setVisibility(View.VISIBLE);
			bringTopLayerToFront();
			// Enabling shows the row for CONTROL_TIMEOUT ms even without any touch.
			handler.postDelayed(controlHideTask, CONTROL_TIMEOUT);
		} else {
			controlLayout.setVisibility(View.GONE);
			bringTopLayerToFront();
		}			
	}
	
	@Override
	public void setAudioState(boolean mute) {
		// Delegates unchanged to the superclass.
		super.setAudioState(mute);		
	}
	
	@Override
	public void setBorderStyle(int borderWidth, int borderColor) {
		
		// Converts dp to pixels, e.g. 2 dp at density 1.5 gives 3 px, applied as 3 px at the sides
		// and 6 px top and bottom.
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, this.getResources().getDisplayMetrics()));
		this.userLayout.setPadding(px, 2 * px, px, 2 * px);
		super.setBorderStyle(borderWidth, borderColor);
		
	}
	
	/**
	 * Synchronized on the same monitor as the click handlers, so a listener swap cannot interleave
	 * with a dispatch.
	 */
	public synchronized void setMediaStateListener(MediaStateListener listener) {
		this.listener = listener;
	}
	
	public void setTextStyle(float size, int color) {
		// setTextSize(float) reads size in sp.
		tvName.setTextSize(size);
		tvName.setTextColor(color);
	}
	
	public void setTitle(String title) {
		tvName.setText(title);
	}
	
	public void setUserBorderStyle(int borderWidth, int borderColor, int shadowSize, int shadowColor) {
		
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, this.getResources().getDisplayMetrics()));
		// Relies on the background still being the GradientDrawable set in extendLayout; padding
		// of the stroke width keeps the image inside the stroke.
		GradientDrawable border = (GradientDrawable) ivUser.getBackground();
		border.setStroke(px, borderColor);
		ivUser.setBackground(border);
		ivUser.setPadding(px, px, px, px);
		
		GradientDrawable shadow = new GradientDrawable();
		shadow.setGradientType(GradientDrawable.RECTANGLE);
		shadow.setColor(shadowColor);
		// Half transparent, 128 of 255.
		shadow.setAlpha(128);
		
		px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowSize, this.getResources().getDisplayMetrics()));
		// Integer division: a 9 px shadow gives corner radius 4.
		shadow.setCornerRadius(px / 2);
		this.shadowLayout.setPadding(px, px, px, px);
		
		this.shadowLayout.setBackground(shadow);		
		
	}
	
	/**
	 * Download icon from the specified url and assign it to the buddy ImageView.
	 * @param uri
	 */
	public void setUserIcon(String uri) {
		// Decodes off the UI thread; a failed download delivers a null bitmap, which clears the
		// current picture.
		new ImageDownloaderTask(ivUser).execute(uri);
	}
	
	/**
	 * Set the specified drawable as user icon.
	 * @param drawable  the drawable to use as icon
	 */
	public void setUserIcon(Drawable drawable) {
		ivUser.setImageDrawable(drawable);
	}
	
	@Override
	public void setVideoState(boolean pause) {
		super.setVideoState(pause);
	}
	
	// ----------------------------------
	// Protected methods
	// ----------------------------------
	
	@Override
	protected void bringTopLayerToFront() {
		// The superclass stacking runs first, then the user overlay is raised last so it ends up
		// topmost.
		super.bringTopLayerToFront();
		bringToFront(userLayout);
	}
	
	@Override
	protected void resolveLayout() {
		
		super.resolveLayout();
		
		// Resolve the inner shadow
		int size = Math.min(selfWidth, selfHeight) * 3 / 5;
		// Square frame of three fifths of the shorter side, e.g. a 400x300 view gives 180x180.
		this.shadowLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		
		// Size the controls
		size = Math.min(selfWidth, selfHeight) / 8;
		// Icon box is one eighth of the shorter side plus half again as padding: for 300, 37 + 18
		// = 55 px, leaving a 37 px glyph after the 18 px padding.
		int inset = size / 2;
		size += inset;
		tvName.setPadding(0, inset, 0, 0);
		LinearLayout.LayoutParams icons = new LinearLayout.LayoutParams(size, size);
		// One params object is shared by both icons.
		ivAudio.setLayoutParams(icons);
		ivAudio.setPadding(0, inset, inset, 0);
		ivVideo.setLayoutParams(icons);
		ivVideo.setPadding(inset, inset, 0, 0);
		
	}
	
	// ----------------------------------
	// Private methods
	// ----------------------------------
	
	private Drawable loadAsset(String path) throws IOException {
		// The stream is closed in finally even when decoding throws.
		InputStream in = getContext().getAssets().open(path);
		try {
			return Drawable.createFromStream(in, null);
		} finally {
			in.close();
		}
	}
	
	private void extendLayout() {
		
		// Centered vertical stack inside the no-video area: shadow-framed picture, name, then the
		// control row.
		userLayout = new LinearLayout(getContext());
		userLayout.setOrientation(LinearLayout.VERTICAL);
		userLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams userParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		userParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		userLayout.setLayoutParams(userParams);
		noVideoLayout.addView(userLayout);
		
		/** Create shadow layout */
		shadowLayout = new LinearLayout(getContext());
		userLayout.addView(shadowLayout);
		
		ivUser = new ImageView(getContext());
		// Fills the shadow frame, whose square size resolveLayout sets.
		ivUser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		GradientDrawable bg = new GradientDrawable();
		bg.setGradientType(GradientDrawable.RECTANGLE);
		bg.setColor(Color.BLACK);
		// This GradientDrawable is the one setUserBorderStyle later casts and strokes.
		ivUser.setBackground(bg);
		
		/** Load default image	*/
		try {
			// A missing asset is only logged; the picture then shows just the black background.
			Drawable d = loadAsset("img/buddy.png");
			ivUser.setImageDrawable(d);
		} catch (IOException e1) {
			Log.e(LOG_TAG, "Failed to open /assets/img/buddy.png");
		}				
		shadowLayout.addView(ivUser);
		
		/** Create name label */
		tvName = new TextView(getContext());
		tvName.setTypeface(null, Typeface.BOLD);
		tvName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userLayout.addView(tvName);
		
		/** Create buttons */
		controlLayout = new LinearLayout(getContext());
		controlLayout.setOrientation(LinearLayout.HORIZONTAL);
		controlLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		controlParams.addRule(RelativeLayout.BELOW, userLayout.getId());
		controlLayout.setLayoutParams(controlParams);
		// Hidden until setActionButtonsEnabled(true) or a touch while enabled.
		controlLayout.setVisibility(View.GONE);
		userLayout.addView(controlLayout);
		
		ivAudio = new ImageView(getContext());
		try {
			Drawable d = loadAsset("img/audio_off.png");
			ivAudio.setImageDrawable(d);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to open /assets/img/audio_off.png");
		}
		
		ivAudio.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same monitor as setMediaStateListener.
				synchronized (UserPreview.this) {
					if (listener != null) {
						// Passes the negation of the inherited hasAudio flag; no state or icon
						// changes here.
						listener.onAudioChanged(UserPreview.this, !hasAudio);
					}
				}
			}
		});
		controlLayout.addView(ivAudio);
		
		ivVideo = new ImageView(getContext());
		try {
			Drawable d = loadAsset("img/video_off.png");
			ivVideo.setImageDrawable(d);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to open /assets/img/video_off.png");
		}
		
		ivVideo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				synchronized (UserPreview.this) {
					if (listener != null) {
						// Passes the negation of the inherited hasVideo flag; no state or icon
						// changes here.
						listener.onVideoChanged(UserPreview.this, !hasVideo);
					}
				}
			}
		});
		controlLayout.addView(ivVideo);
		
	}
	
	// ----------------------------------
	// Private classes
	// ----------------------------------
	
	private static class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		ImageView buddyImageView;		

		public ImageDownloaderTask(ImageView buddyImageView) {
			this.buddyImageView = buddyImageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first argument is used.
			String url = params[0];
			Bitmap b = null;			
			try {				
				// Blocking read on the background thread; any exception, including a malformed
				// URL, is logged and yields null.
				InputStream in = new URL(url).openStream();
				try {
					b = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to load image: " + e.getMessage());
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result clears the image.
			buddyImageView.setImageBitmap(result);
		}
	}

}
