/*
 * A camera tile built on CameraView that overlays a title, an HQ badge, a status label and
 * pan-tilt-zoom buttons, and reports taps and button presses to an ActionListener and an
 * OnDoubleTapListener. The constructor loads the labels and density, installs logging default
 * listeners and a gesture detector, then calls buildView before setState, because setState writes
 * to the label that buildView creates. resolveLayout later sizes the controls from selfWidth and
 * selfHeight. The PTZ overlay appears only while overlay content is shown and both isPTZEnabled
 * and isPTZVisible are true. Each arrow button runs its own Timer that sends rising velocities
 * until release, then sends a zero velocity.
 */
package com.pelvalin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.clientcomponents.R;
import com.pelvalin.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CameraPreview extends CameraView{

	private static final String LOG_TAG = "CameraPreview";

	/**
	 * Sent by the zoom buttons: IN when plus goes down, OUT when minus goes down, STOP when either
	 * is released or the touch is cancelled.
	 */
	public enum ZoomState{
		IN,
		OUT,
		STOP
	}

	/**
	 * Ramp used by the arrow timers: index 0 (0.3) is sent at once, then one step per period.
	 * Holding for 2.5 s sends 0.3, 0.5, 0.8. After all five values have gone out, the task keeps
	 * firing but sends nothing until release.
	 */
	private static final float[] PTZ_VELOCITIES = {0.3f, 0.5f, 0.8f, 0.9f, 1f};
	/**
	 * Milliseconds between ramp steps, used as the Timer period, so full speed 1.0 is reached 4 s
	 * after the press.
	 */
	private static final int PTZ_UPDATE_PERIOD = 1000;
	private GestureDetector gestureDetector;
	private String uid;
	private RelativeLayout ptzLayout;
	private RelativeLayout ptLayout;
	private LinearLayout zoomLayout;
	private ImageView ivPtUp;
	private ImageView ivPtDown;
	private ImageView ivPtRight;
	private ImageView ivPtLeft;
	private ImageView ivZoomIn;
	private ImageView ivZoomOut;
	private int iconSize;
	private TextView tvNoVideo;
	private TextView tvTitle;
	private TextView tvQuality;
	/**
	 * Together with isPTZVisible this decides whether ptzLayout may be shown; each setter checks
	 * the other flag before touching visibility.
	 */
	private boolean isPTZEnabled;
	private boolean isPTZVisible;
	private OnDoubleTapListener doubleTapListener;
	/**
	 * Pixels per density-independent pixel, rounded. It is static, so every construction
	 * overwrites it for all previews. For example, a density of 2.75 gives 3. It stays 1 until the
	 * first constructor runs.
	 */
	private static int DIP = 1;
	/**
	 * Static like DIP: each constructor replaces these with the string resources. If a resource is
	 * missing, the current value stays and only an error is logged.
	 */
	private static String NO_VIDEO_TEXT = "No video";
	private static String VIDEO_ERROR_TEXT = "Video error";
	private ActionListener actionListener;
	private boolean isQualityHigh;

	/**
	 * Set to true on every pan/tilt arrow press. Being static, it is shared by all previews, and
	 * nothing in this class sets it back to false.
	 */
	public static boolean doEvent=false;


	public CameraPreview(Context context)
			throws IllegalArgumentException
	{
		super(context);
		// Java requires super(context) to run first, so this null check happens only after
		// CameraView's constructor has already received the context.
		if(context == null){
			throw new IllegalArgumentException();
		}

		Resources res = context.getResources();
		try{
			NO_VIDEO_TEXT = res.getString(R.string.label_no_video);
		}catch(Resources.NotFoundException nfe){
			Log.e(LOG_TAG, "Failed to load text label for NO_VIDEO_TEXT");
		}
		try{
			VIDEO_ERROR_TEXT = res.getString(R.string.label_video_error);
		}catch(Resources.NotFoundException nfe){
			Log.e(LOG_TAG, "Failed to load text label for VIDEO_ERROR_TEXT");
		}

		DIP = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,  
				context.getResources().getDisplayMetrics()));

		// Placeholder listeners that only log, so touches made before setActionListener or
		// setOnDoubleTapListener still have a target.
		actionListener = new ActionListener(){
			public void onZoom(CameraPreview view, ZoomState zoomState){Log.i(LOG_TAG, "onZoom: handler not defined");}
			public void onVelocity(CameraPreview view, float xVel, float yVel){Log.i(LOG_TAG, "onVelocity: handler not defined");}
			public void onPosition(CameraPreview view, float xPos, float yPos){Log.i(LOG_TAG, "onPosition: handler not defined");}
			public void onRelativePosition(CameraPreview view, float xRel, float yRel){Log.i(LOG_TAG, "onRelativePosition: handler not defined");}
			public void onQuality(CameraPreview view, boolean isHQ){Log.i(LOG_TAG, "onQuality: handler not defined");}
		};
		doubleTapListener = new OnDoubleTapListener(){
			public void onDoubleTap(View view){Log.i(LOG_TAG, "onDoubleTap: handler not defined");}
		};
		// The detector is used only for double taps. onDown must claim the event, or the detector
		// never sees the rest of the sequence.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// don't return false here or else none of the other
				// gestures will work
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				doubleTapListener.onDoubleTap(CameraPreview.this);
				return super.onDoubleTap(e);
			}
		});
		//Build view
		buildView();
		// State.INIT takes the else branch in setState, so the "initializing video" text set in
		// buildView is replaced by an empty string here.
		setState(State.INIT);
	}

	public boolean isPTZEnabled(){
		return isPTZEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Every event goes to the double-tap detector first and then to CameraView. Returning true
		// regardless keeps the later events of the gesture coming to this view.
		gestureDetector.onTouchEvent(ev);
		super.onTouchEvent(ev);
		return true;
	}

	public void setActionListener(ActionListener listener){
		actionListener = listener;
	}

	@Override
	public void setBorderStyle(int thickness, int color){
		// Puts the title twice the border thickness from every edge; a thickness of 3 gives
		// margins of 6 on all four sides. This is applied before the border itself is handed to
		// CameraView.
		LayoutParams params = (LayoutParams)tvTitle.getLayoutParams();
		params.leftMargin = 2 * thickness;
		params.rightMargin = params.leftMargin;
		params.topMargin = params.leftMargin;
		params.bottomMargin = params.leftMargin;
		tvTitle.setLayoutParams(params);
		super.setBorderStyle(thickness, color);
	}

	public void setOnDoubleTapListener(OnDoubleTapListener listener){
		doubleTapListener = listener;
	}

	/**
	 * Visibility is computed from the new value and the stored visible flag before the flag is
	 * stored, so enabling while hidden keeps the overlay GONE.
	 */
	public void setPTZEnabled(boolean enabled){
		if(enabled && isPTZVisible){
			ptzLayout.setVisibility(View.VISIBLE);
		}else{
			ptzLayout.setVisibility(View.GONE);
		}
		isPTZEnabled = enabled;
	}

	/**
	 * Mirror of setPTZEnabled: the overlay shows only if PTZ is also enabled.
	 */
	public void setPTZVisible(boolean show){
		if(show && isPTZEnabled){
			ptzLayout.setVisibility(View.VISIBLE);
		}else{
			ptzLayout.setVisibility(View.GONE);
		}
		isPTZVisible = show;
	}

	/**
	 * Only recolours the badge. A tap on the badge asks the listener for the opposite value, and
	 * the colour changes only when this method is called with the result.
	 */
	public void setQuality(boolean isHQ){
		isQualityHigh = isHQ;
		if(isQualityHigh){
			tvQuality.setTextColor(Color.parseColor("#ff5800"));
		}else{
			tvQuality.setTextColor(Color.parseColor("#f8f5eb"));
		}
	}

	@Override
	public void setState(State state){
		if(state == State.NO_VIDEO){
			tvNoVideo.setText(NO_VIDEO_TEXT);
		}else if(state == State.VIDEO_ERROR){
			tvNoVideo.setText(VIDEO_ERROR_TEXT);
		}else{
			tvNoVideo.setText("");
		}
		super.setState(state);
	}

	public void setTitle(String title){
		tvTitle.setText(title);
	}

	@Override
	public void showOverlayContent(boolean show){
		if(show){
			tvTitle.setVisibility(View.VISIBLE);
			tvQuality.setVisibility(View.VISIBLE);
			if(isPTZEnabled && isPTZVisible){
				ptzLayout.setVisibility(View.VISIBLE);
			}
		}else{
			tvTitle.setVisibility(View.GONE);
			tvQuality.setVisibility(View.GONE);
			ptzLayout.setVisibility(View.GONE);
		}
		super.showOverlayContent(show);
	}

	@Override
	protected void bringTopLayerToFront(){
		// Runs after CameraView's own layering and raises the PTZ overlay, the title and the
		// badge, in that order.
		super.bringTopLayerToFront();
		bringToFront(ptzLayout);
		bringToFront(tvTitle);
		bringToFront(tvQuality);
	}

	@Override
	protected void resolveLayout() {
		super.resolveLayout();
		// The buttons are square, one sixth of the shorter side, using integer division; a 600x400
		// view gives 66.
		iconSize = Math.min(selfWidth, selfHeight) / 6;
		//Layout the PT Controls
		LayoutParams upParams = new LayoutParams(iconSize, iconSize);
		// -1 is RelativeLayout.TRUE, which switches the rule on; the same value is used in every
		// addRule call in this class.
		upParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		upParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		ivPtUp.setLayoutParams(upParams);
		LayoutParams downParams = new LayoutParams(iconSize, iconSize);
		downParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		downParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		ivPtDown.setLayoutParams(downParams);
		LayoutParams leftParams = new LayoutParams(iconSize, iconSize);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		ivPtLeft.setLayoutParams(leftParams);
		LayoutParams rightParams = new LayoutParams(iconSize, iconSize);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		ivPtRight.setLayoutParams(rightParams);

		LinearLayout.LayoutParams zoomInParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		// Leaves a quarter-icon gap between plus and minus in the vertical zoom column.
		zoomInParams.bottomMargin = iconSize / 4;
		ivZoomIn.setLayoutParams(zoomInParams);
		LinearLayout.LayoutParams zoomOutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		ivZoomOut.setLayoutParams(zoomOutParams);

		LayoutParams zoomLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

		//Layout controls
		LayoutParams ptzLayoutParams;
		// In landscape the arrow area is half the width by two thirds of the height, and the zoom
		// column is vertically centred at the right. In portrait the area is 90% of the width by
		// 60% of the height. Because it is centred, its top lies at height/5. For a 400x800 view,
		// iconSize is 66, the area is 360x480 with its top at 160, and the zoom column's topMargin
		// is 160 - 82 = 78, which is 1.25 icons above that edge.
		if(selfWidth > selfHeight){
			ptzLayoutParams = new LayoutParams(selfWidth / 2, selfHeight * 2 / 3);
			zoomLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		}else{
			ptzLayoutParams = new LayoutParams(selfWidth * 9 / 10, selfHeight * 3 / 5);
			zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			zoomLayoutParams.topMargin = (selfHeight / 5) - ((iconSize * 5) / 4);
		}
		ptzLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		zoomLayoutParams.rightMargin = iconSize / 4;
		// These params size ptLayout, the arrow container; ptzLayout itself keeps the FILL_PARENT
		// params from buildView.
		ptLayout.setLayoutParams(ptzLayoutParams);
		zoomLayout.setLayoutParams(zoomLayoutParams);
	}

	/**
	 * Creates every child once: the status label goes into the inherited noVideoLayout, the title
	 * and badge sit directly on this view, and ptzLayout holds ptLayout (four arrows) and
	 * zoomLayout (plus and minus). Sizes for the PTZ controls are left to resolveLayout.
	 */
	private void buildView(){

		tvNoVideo = new TextView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		tvNoVideo.setLayoutParams(params);
		tvNoVideo.setText(this.getContext().getText(R.string.label_initializing_video));
		tvNoVideo.setTextColor(Color.BLACK);
		tvNoVideo.setShadowLayer(2f, 0f, 0f, Color.WHITE);
		noVideoLayout.addView(tvNoVideo);

		tvTitle = new TextView(getContext());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		tvTitle.setLayoutParams(params);
		tvTitle.setShadowLayer(2 * DIP, 0f, 0f, Color.BLACK);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setTextSize(14f);
		tvTitle.setVisibility(View.GONE);
		addView(tvTitle);

		tvQuality = new TextView(getContext());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		params.topMargin = DIP * 5;
		params.leftMargin = DIP * 5;
		tvQuality.setLayoutParams(params);
		// The spaces pad the bold text away from the rounded white stroke of the badge background.
		SpannableString qText = new SpannableString(" HQ ");
		qText.setSpan(new StyleSpan(Typeface.BOLD), 0, qText.length(), 0);
		tvQuality.setText(qText);
		GradientDrawable border = new GradientDrawable();
		border.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		border.setColor(Color.BLACK);
		border.setStroke(DIP * 2, Color.WHITE);
		border.setCornerRadius(DIP * 3);
		tvQuality.setBackground(border);
		tvQuality.setTextSize(24f);
		tvQuality.setAlpha(0.5f);
		tvQuality.setVisibility(View.GONE);
		tvQuality.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {actionListener.onQuality(CameraPreview.this, !isQualityHigh);}
		});
		addView(tvQuality);

		ptzLayout = new RelativeLayout(getContext());
		// Starts hidden; only the PTZ setters and showOverlayContent make it visible.
		ptzLayout.setVisibility(View.GONE);
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ptzLayout.setLayoutParams(params);
		addView(ptzLayout);

		ptLayout = new RelativeLayout(getContext());
		ptzLayout.addView(ptLayout);

		ivPtUp = new ImageView(getContext());
		// All four arrows share this drawable and differ only by rotation: up 0, right 90, down
		// 180, left 270 degrees.
		Drawable up = getResources().getDrawable(R.drawable.arrow_circle_128);
		ivPtUp.setImageDrawable(up);
		// A press dims the button, starts a fresh Timer and restarts the ramp at index 0. The task
		// runs on the Timer's background thread, so onVelocity is called off the UI thread.
		// Release or cancel restores full opacity, stops the timer and sends (0, 0). Up sends a
		// positive y velocity.
		ivPtUp.setOnTouchListener(new OnTouchListener() {

			private Timer timer;
			private int velocityIndex;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					this.timer = new Timer();
					this.velocityIndex = 0;
					doEvent = true;
					timer.schedule(new TimerTask() {
						public void run() {
							if(velocityIndex < PTZ_VELOCITIES.length){
								actionListener.onVelocity(CameraPreview.this, 0f, PTZ_VELOCITIES[velocityIndex++]);
							}
						}
					}, 0, PTZ_UPDATE_PERIOD);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					timer.cancel();
					actionListener.onVelocity(CameraPreview.this, 0f, 0f);
				}
				return true;
			}

		});
		ptLayout.addView(ivPtUp);

		ivPtDown = new ImageView(getContext());
		Drawable down = getResources().getDrawable(R.drawable.arrow_circle_128);
		ivPtDown.setImageDrawable(down);
		ivPtDown.setRotation(180);
		// Same press and release cycle as up, but with a negative y velocity. After cancel, purge
		// also removes the cancelled tasks from the timer's queue.
		ivPtDown.setOnTouchListener(new OnTouchListener() {

			private Timer timer;
			private int velocityIndex;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					this.timer = new Timer();
					this.velocityIndex = 0;
					doEvent = true;
					timer.schedule(new TimerTask() {
						public void run() {
							if(velocityIndex < PTZ_VELOCITIES.length){
								actionListener.onVelocity(CameraPreview.this, 0f, -PTZ_VELOCITIES[velocityIndex++]);
							}
						}
					}, 0, PTZ_UPDATE_PERIOD);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					timer.cancel();
					timer.purge();
					actionListener.onVelocity(CameraPreview.this, 0f, 0f);
				}
				return true;
			}

		});
		ptLayout.addView(ivPtDown);

		ivPtLeft = new ImageView(getContext());
		Drawable left = getResources().getDrawable(R.drawable.arrow_circle_128);
		ivPtLeft.setImageDrawable(left);
		ivPtLeft.setRotation(270);
		// Same cycle with a negative x velocity and y held at 0.
		ivPtLeft.setOnTouchListener(new OnTouchListener() {

			private Timer timer;
			private int velocityIndex;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					this.timer = new Timer();
					this.velocityIndex = 0;
					doEvent = true;
					timer.schedule(new TimerTask() {
						public void run() {
							if(velocityIndex < PTZ_VELOCITIES.length){
								actionListener.onVelocity(CameraPreview.this, -PTZ_VELOCITIES[velocityIndex++], 0f);
							}
						}
					}, 0, PTZ_UPDATE_PERIOD);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					timer.cancel();
					actionListener.onVelocity(CameraPreview.this, 0f, 0f);
				}
				return true;
			}

		});
		ptLayout.addView(ivPtLeft);

		ivPtRight = new ImageView(getContext());
		Drawable right = getResources().getDrawable(R.drawable.arrow_circle_128);
		ivPtRight.setImageDrawable(right);
		ivPtRight.setRotation(90);
		// Same cycle with a positive x velocity and y held at 0.
		ivPtRight.setOnTouchListener(new OnTouchListener() {

			private Timer timer;
			private int velocityIndex;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					this.timer = new Timer();
					this.velocityIndex = 0;
					doEvent = true;
					timer.schedule(new TimerTask() {
						public void run() {
							if(velocityIndex < PTZ_VELOCITIES.length){
								actionListener.onVelocity(CameraPreview.this, PTZ_VELOCITIES[velocityIndex++], 0f);
							}
						}
					}, 0, PTZ_UPDATE_PERIOD);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					timer.cancel();
					actionListener.onVelocity(CameraPreview.this, 0f, 0f);
				}
				return true;
			}

		});
		ptLayout.addView(ivPtRight);

		// A vertical column with zoom-in above zoom-out, centred horizontally; resolveLayout later
		// pins it to the right edge.
		zoomLayout = new LinearLayout(getContext());
		zoomLayout.setOrientation(LinearLayout.VERTICAL);
		zoomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		ptzLayout.addView(zoomLayout);

		ivZoomIn = new ImageView(getContext());
		Drawable plus = getResources().getDrawable(R.drawable.plus_circle_128);
		ivZoomIn.setImageDrawable(plus);
		// Zoom uses no timer and no ramp: exactly one IN on press and one STOP on release or
		// cancel, both on the UI thread.
		ivZoomIn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					actionListener.onZoom(CameraPreview.this, ZoomState.IN);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					actionListener.onZoom(CameraPreview.this, ZoomState.STOP);
				}
				return true;
			}

		});
		zoomLayout.addView(ivZoomIn);

		ivZoomOut = new ImageView(getContext());
		Drawable minus = getResources().getDrawable(R.drawable.minus_circle_128);
		ivZoomOut.setImageDrawable(minus);
		// Same as zoom-in but sends OUT on press.
		ivZoomOut.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
					actionListener.onZoom(CameraPreview.this, ZoomState.OUT);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setAlpha(1f);
					actionListener.onZoom(CameraPreview.this, ZoomState.STOP);
				}
				return true;
			}

		});
		zoomLayout.addView(ivZoomOut);
	}
	/**
	 * Receives the user's PTZ and quality requests. Here onZoom and onQuality are called from
	 * touch handlers, and onVelocity from the arrow timers' threads.
	 */
	public interface ActionListener{
		public void onZoom(CameraPreview view, ZoomState zoomState);
		public void onVelocity(CameraPreview view, float xVel, float yVel);
		public void onPosition(CameraPreview view, float xPos, float yPos);
		public void onRelativePosition(CameraPreview view, float xRel, float yRel);
		public void onQuality(CameraPreview view, boolean isHQ);
	}


	/**
	 * Called by the gesture detector on a double tap, with this preview passed as the view.
	 */
	public interface OnDoubleTapListener{
		void onDoubleTap(View view);
	}

}
