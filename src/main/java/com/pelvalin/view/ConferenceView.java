/*
 * Shows one UserPreview per registered user inside a RelativeLayout and arranges them in one of
 * three ways: a single full-size view, one main view beside up to two thumbnails, or a thumbnail
 * style where one view fills the area. userViews finds previews by tag, while viewOrder holds the
 * same previews in display order, with index 0 as the main view. Every change to the set or its
 * order calls LayoutResolver.start. That call shows an opaque cover with a spinner, recomputes
 * layout params after 200 ms, then fades the cover and restacks the previews at 1500 ms. Gestures
 * reorder viewOrder or send move and resize requests through ActionListener.
 */
package com.pelvalin.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConferenceView extends RelativeLayout implements UserPreview.MediaStateListener {

	/**
	 * Tag that marks the local user's preview; the layout gives that preview the self border color
	 * instead of the unselected one.
	 */
	public static final String SELF_KEY = "_self_";
	
	/**
	 * With landscape thumbnails, rows per column; calculateVideoDimensions divides the height
	 * among this many rows.
	 */
	private static final int VIDEO_ROW_COUNT = 2;
	/**
	 * Positions 1..VIDEO_COL_COUNT of viewOrder get real thumbnails, and in portrait the width is
	 * divided among this many columns.
	 */
	private static final int VIDEO_COL_COUNT = 2;
	
	/**
	 * Styling used by the layout runnable; the field initializers are the defaults that the map
	 * constructor overrides key by key.
	 */
	public static class Parameters {
		public int selectedPreviewBackgroundColor = Color.parseColor("#5d5c56");
		public int unselectedPreviewBackgroundColor = Color.parseColor("#e9e6d8");
		public int selectedPreviewTextColor = Color.parseColor("#e1e6ea");
		public int unselectedPreviewTextColor = Color.parseColor("#005171");
		public int userIconBorderColor = Color.parseColor("#f0f0f0");
		public int userIconShadowColor = Color.parseColor("#d5d2c5");
		public int userIconBorderWidth = 4;
		public int userIconShadowWidth = 1;
		public int selectedPreviewBorderColor = Color.parseColor("#ff5800");
		public int unselectedPreviewBorderColor = Color.parseColor("#f2f0e6");
		public int selfPreviewBorderColor = Color.parseColor("#00b9a5");
		public int previewBorderWidth = 4;
		/**
		 * Stays false unless the map supplies a Boolean under "thumbnail-style"; it selects the
		 * single-view thumbnail layout and enables long-press moving.
		 */
		boolean thumbnailStyle;
		
		public Parameters() {
		}
		
		/**
		 * Each key is read in its own try block, so a value that is missing, is not of the cast
		 * type, or fails to parse leaves only that field at its default. Widths must be decimal
		 * strings, and thumbnail-style must be a Boolean object: a null there fails on unboxing
		 * and keeps false.
		 */
		public Parameters(Map<String, Object> params) {
			
			try {
				selectedPreviewBackgroundColor = Color.parseColor((String) params.get("selected-preview-background-color"));
			} catch (Exception e) {
			}
			
			try {
				unselectedPreviewBackgroundColor = Color.parseColor((String) params.get("unselected-preview-background-color"));
			} catch (Exception e) {
			}
			
			try {
				selectedPreviewTextColor = Color.parseColor((String) params.get("selected-preview-text-color"));
			} catch (Exception e) {
			}
			
			try {
				unselectedPreviewTextColor = Color.parseColor((String) params.get("unselected-preview-text-color"));
			} catch (Exception e) {
			}
			
			try {
				userIconBorderColor = Color.parseColor((String) params.get("user-icon-border-color"));
			} catch (Exception e) {
			}
			
			try {
				userIconShadowColor = Color.parseColor((String) params.get("user-icon-shadow-color"));
			} catch (Exception e) {
			}
			
			try {
				selectedPreviewBorderColor = Color.parseColor((String) params.get("selected-preview-border-color"));
			} catch (Exception e) {
			}
			
			try {
				unselectedPreviewBorderColor = Color.parseColor((String) params.get("unselected-preview-border-color"));
			} catch (Exception e) {
			}
			
			try {
				selfPreviewBorderColor = Color.parseColor((String) params.get("self-preview-border-color"));
			} catch (Exception e) {
			}
			
			try {
				previewBorderWidth = Integer.parseInt((String) params.get("preview-border-width"));
			} catch (Exception e) {
			}
			
			try {
				userIconBorderWidth = Integer.parseInt((String) params.get("user-icon-border-width"));
			} catch (Exception e) {
			}
			
			try {
				userIconShadowWidth = Integer.parseInt((String) params.get("user-icon-shadow-width"));
			} catch (Exception e) {
			}
			
			try {
				thumbnailStyle = (Boolean) (params.get("thumbnail-style"));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Requests sent to the owner; this view never changes audio, video, size or position itself.
	 */
	public interface ActionListener {
		public void onAudioStateChangeRequest(String streamId, boolean isEnabled);
		public void onVideoStateChangeRequest(String streamId, boolean isEnabled);
		public void onResizeRequest(int videoWidth, int videoHeight);
		public void onMoveRequest(int xDelta, int yDelta);
	}
	
	/**
	 * Must hold the same previews as viewOrder; registerUser and unregisterUser update both
	 * together. A duplicate tag is refused, not replaced.
	 */
	private Map<String, UserPreview> userViews = new TreeMap<String, UserPreview>();
	/**
	 * Overlay that hides views while they are rearranged; its handler also runs the posted layout
	 * and fade runnables.
	 */
	private LinearLayout coverLayout;
	Parameters selfParams = new Parameters();
	private ActionListener actionListener;
	List<UserPreview> viewOrder = new ArrayList<UserPreview>();
	LayoutResolver layoutResolver = new LayoutResolver();
	/**
	 * Set only by calculateVideoDimensions in the multi-view branch, and read later by onFling to
	 * find the thumbnail strip.
	 */
	int smallVideoWidth;
	int smallVideoHeight;
	int smallVideoMargin;
	/**
	 * Set in onSizeChanged; until then both are 0 and the multi-view sizes come out negative or
	 * zero.
	 */
	int selfWidth;
	int selfHeight;
	private Vibrator vibrator;
	/**
	 * Set by a long press in thumbnail style and cleared on ACTION_UP; while it is set, finger
	 * moves are reported as onMoveRequest deltas.
	 */
	private boolean moveEnabled;
	/**
	 * Last raw pointer position, so each ACTION_MOVE reports only the movement since the previous
	 * event.
	 */
	private int startX;
	private int startY;
	private GestureDetector gestureDetector;
	
	class LayoutResolver {

		/**
		 * Views are brought to front in list order, so the last entry ends up on top; cleared on
		 * each resolve.
		 */
		List<UserPreview> zOrder = new ArrayList<UserPreview>();
		
		/**
		 * Picks one of three layouts from thumbnailStyle and the count of previews. An empty
		 * viewOrder outside thumbnail style matches no branch and leaves zOrder empty.
		 */
		private Runnable resolver = new Runnable() { public void run() {

			// Calculate layout
			zOrder.clear();
			// The first preview that has a render view becomes the main view; if none has one,
			// index 0 is used. Example: [A no render, B, C] gives firstUserPos 1, so B fills the
			// area, C is parked, and A's params are left unchanged.
			if (selfParams.thumbnailStyle && !viewOrder.isEmpty()) {
				int firstUserPos = 0;
				while (firstUserPos < viewOrder.size() && 
					   !viewOrder.get(firstUserPos).hasRenderView()) {
					 firstUserPos++;
				}
				
				UserPreview mainView;
				if (firstUserPos < viewOrder.size()) {
					mainView = viewOrder.get(firstUserPos);
				} else {
					mainView = viewOrder.get(0);
				}
				
				for (int currentViewPos = firstUserPos; 
					 currentViewPos < viewOrder.size(); 
					 currentViewPos++) {
					UserPreview currentView = viewOrder.get(currentViewPos);
					// A 1x1 view in the bottom-right corner is effectively hidden. The loop also
					// covers mainView, whose params are replaced just after.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
	            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	            	currentView.setLayoutParams(layoutParams);
				}
				
            	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            	mainView.setLayoutParams(layoutParams);
            	
            	mainView.setBackgroundColor(selfParams.selectedPreviewBackgroundColor);
            	mainView.setTextStyle(20, selfParams.selectedPreviewTextColor);
				if (SELF_KEY.equals(mainView.getTag())) {
					mainView.setBorderStyle(selfParams.previewBorderWidth, selfParams.selfPreviewBorderColor);
				} else {
					mainView.setBorderStyle(selfParams.previewBorderWidth, selfParams.unselectedPreviewBorderColor);
				}
				mainView.setUserBorderStyle(selfParams.userIconBorderWidth, selfParams.userIconBorderColor, 0, 0);
				// In this style the main view takes no clicks and shows no buttons; only flings
				// and long-press moves act on it.
				mainView.setActionButtonsEnabled(false);
				mainView.setOnClickListener(null);
				zOrder.add(mainView);
				
			} else if (viewOrder.size() == 1) {
				UserPreview preview = viewOrder.get(0);
            	preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            	preview.setBackgroundColor(selfParams.selectedPreviewBackgroundColor);
            	preview.setTextStyle(20, selfParams.selectedPreviewTextColor);
            	// The border uses the background color, so the lone view shows no visible frame.
            	preview.setBorderStyle(selfParams.previewBorderWidth, selfParams.selectedPreviewBackgroundColor);
            	preview.setUserBorderStyle(selfParams.userIconBorderWidth, selfParams.userIconBorderColor, 0, 0);
            	preview.setActionButtonsEnabled(true);
            	preview.setOnClickListener(null);
            	zOrder.add(preview);
            	
			} else if (viewOrder.size() > 1) {
				
				// Thumbnail sizes depend on the current selfWidth and selfHeight, so they are
				// recomputed on every resolve.
				calculateVideoDimensions(getContext());
				
				// Main view area
				UserPreview preview = viewOrder.get(0);
            	RelativeLayout.LayoutParams layoutParams;
				// Landscape leaves a thumbnail column on the right, using three horizontal
				// margins; portrait leaves a row at the bottom. Example: 1280x720 with a 6 px
				// margin gives thumbnails of 468x351, and the main view is 1280-468-18 = 794 wide
				// by 708 high.
				if (selfWidth > selfHeight) {
					layoutParams = new RelativeLayout.LayoutParams(selfWidth - smallVideoWidth - smallVideoMargin * 3,  selfHeight - smallVideoMargin * 2);
				} else {
					layoutParams = new RelativeLayout.LayoutParams(selfWidth - smallVideoMargin * 2,  selfHeight - smallVideoHeight - smallVideoMargin * 3);
				}
				layoutParams.topMargin = smallVideoMargin;
				layoutParams.leftMargin = smallVideoMargin;
            	preview.setLayoutParams(layoutParams);
            	preview.setBackgroundColor(selfParams.selectedPreviewBackgroundColor);
            	preview.setTextStyle(20, selfParams.selectedPreviewTextColor);
            	preview.setBorderStyle(0, 0);
            	preview.setUserBorderStyle(selfParams.userIconBorderWidth, selfParams.userIconBorderColor, 0, 0);
            	preview.setActionButtonsEnabled(true);
            	preview.setOnClickListener(null);
            	
            	// Thumbnail views area
            	int shift = selfWidth;
            	int thumbPos = 0;
            	int remotePos = 1;
            	while (remotePos < viewOrder.size()) {
            		
            		
            		preview = viewOrder.get(remotePos);
            		
            		if (remotePos <= VIDEO_COL_COUNT) {
                    	layoutParams = new RelativeLayout.LayoutParams(smallVideoWidth, smallVideoHeight);
                    	if (selfWidth > selfHeight) {
	            			// Stacks the thumbnails down the right edge; with the numbers above,
	            			// thumbPos 0 gets top 6 and left 806, and thumbPos 1 gets top 363.
	            			layoutParams.topMargin = thumbPos * smallVideoHeight + smallVideoMargin * (thumbPos + 1);
	            			layoutParams.leftMargin = shift - smallVideoWidth - smallVideoMargin;
	            			if (thumbPos == VIDEO_ROW_COUNT - 1) {
	            				shift += smallVideoWidth + smallVideoMargin;
	            				thumbPos = 0;
	            			} else {
	            				thumbPos++;
	            			}
	            		} else {
	            			// Portrait thumbnails share the bottom strip and step right by width
	            			// plus margin.
	            			layoutParams.topMargin = selfHeight - smallVideoHeight - smallVideoMargin;
	            			layoutParams.leftMargin = thumbPos * smallVideoWidth + smallVideoMargin * (thumbPos + 1);
	            			if (thumbPos == VIDEO_ROW_COUNT - 1) {
	            				shift -= smallVideoHeight + smallVideoMargin;
	            				thumbPos = 0;
	            			} else {
	            				thumbPos++;
	            			}
	            		};
	                	preview.setLayoutParams(layoutParams);
                    	preview.setBackgroundColor(selfParams.unselectedPreviewBackgroundColor);
                    	preview.setTextStyle(14, selfParams.unselectedPreviewTextColor);
                    	if (SELF_KEY.equals(preview.getTag())) {
                    		preview.setBorderStyle(selfParams.previewBorderWidth, selfParams.selfPreviewBorderColor);
                    	} else {
                    		preview.setBorderStyle(selfParams.previewBorderWidth, selfParams.unselectedPreviewBorderColor);
                    	}
                    	preview.setUserBorderStyle(selfParams.userIconBorderWidth, selfParams.userIconBorderColor, 
                    			selfParams.userIconShadowWidth, selfParams.userIconShadowColor);
                    	preview.setActionButtonsEnabled(false);
                    	// Tapping a thumbnail moves it to index 0, which pushes the old main view
                    	// to index 1, then relayouts.
                    	preview.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
	                    		viewOrder.remove(view);
								viewOrder.add(0, (UserPreview) view);
								layoutResolver.start();
							}
                    	});
                    	
                    	remotePos++;
            		} else {
                    	// Previews beyond the thumbnail slots are parked as 1x1 views at the
                    	// top-left.
                    	layoutParams = new RelativeLayout.LayoutParams(1, 1);
                    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    	preview.setLayoutParams(layoutParams);
            			remotePos++;
            		}
                	zOrder.add(preview);
                	
            	}
            	// The main view is added last, so it ends up above every thumbnail and parked
            	// view.
            	zOrder.add(viewOrder.get(0));
			}
		}};

		/**
		 * Fades the cover from opaque to clear over 500 ms with an accelerating curve.
		 */
		private Runnable animator = new Runnable() {
			public void run() {
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setInterpolator(new AccelerateInterpolator());
				alpha.setStartOffset(0);
				alpha.setDuration(500);
				alpha.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// A view animation does not keep its end alpha, so the alpha is set to 0
						// here or the cover would snap back to opaque. The previews are then
						// restacked above the now-invisible cover.
						coverLayout.setAlpha(0.0f);
						for (View view : zOrder) {
							bringToFront(view);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}});
				coverLayout.startAnimation(alpha);
			}
		};

		private LayoutResolver() {
		}

		/**
		 * Cancels any pending runs first, so calls in quick succession collapse into one cycle.
		 * The cover is shown at once, the layout changes at 200 ms while hidden, and the reveal
		 * starts at 1500 ms.
		 */
		public synchronized void start() {
			
			coverLayout.removeCallbacks(resolver);
			coverLayout.removeCallbacks(animator);
			coverLayout.setAlpha(1.0f);
			bringToFront(coverLayout);
			coverLayout.postDelayed(resolver, 200);
			coverLayout.postDelayed(animator, 1500);
		}
		
		/**
		 * The margin is 3 dp in pixels. In landscape, the height is split into rows with one more
		 * margin than rows, and the width follows 4:3. In portrait, the width is split into
		 * columns. Example: 720 wide with a 6 px margin gives (720-18)/2 = 351 wide and 351*3/4 =
		 * 263 high, truncated by integer division.
		 */
		final void calculateVideoDimensions(Context context) {

			smallVideoMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()));
			if (selfWidth > selfHeight) {
				smallVideoHeight = (selfHeight - smallVideoMargin * (VIDEO_ROW_COUNT + 1)) / VIDEO_ROW_COUNT;
				smallVideoWidth = smallVideoHeight * 4 / 3;
			} else {
				smallVideoWidth = (selfWidth - smallVideoMargin * (VIDEO_COL_COUNT + 1)) / VIDEO_COL_COUNT;
				smallVideoHeight = smallVideoWidth * 3 / 4;
			}
		}
	};
	
	public ConferenceView(Context context) {
		super(context);
		
		setBackgroundColor(selfParams.selectedPreviewBackgroundColor);
		
		// Added first and kept transparent; start makes it opaque and brings it above the
		// previews.
		coverLayout = new LinearLayout(context);
		coverLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		coverLayout.setBackgroundColor(selfParams.selectedPreviewBackgroundColor);
		coverLayout.setAlpha(0.0f);
		coverLayout.setGravity(Gravity.CENTER);
		addView(coverLayout);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		progressBar.setIndeterminate(true);
		coverLayout.addView(progressBar);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		gestureDetector = new GestureDetector(context, new ActionDetector());
	}

	/**
	 * Returns false and changes nothing for a tag already present. A new preview goes to index 0,
	 * so it becomes the main view. Its id is the list size after insertion, so the third
	 * registration gets 3.
	 */
	public synchronized boolean registerUser(Context context, String tag, String title) {
		
		if (userViews.containsKey(tag)) {
			return false;
		}

		UserPreview preview = new UserPreview(context);
		preview.setTag(tag);
		userViews.put(tag, preview);
		viewOrder.add(0, preview);
		preview.setId(viewOrder.size());
		preview.setTitle(title);
		preview.setMediaStateListener(this);
		addView(preview);
		
		layoutResolver.start();
		return true;
	}
	
	/**
	 * Returns false for an unknown tag; the layout is not recomputed.
	 */
	public synchronized boolean setVideoResolution(String tag, int width, int height) {
		
		if (!userViews.containsKey(tag)) {
			return false;
		}
		
		userViews.get(tag).setVideoResolution(width, height);
		return true;
	}
	
	/**
	 * Removes the preview from the map, the order and the view hierarchy, then relayouts; returns
	 * false for an unknown tag.
	 */
	public synchronized boolean unregisterUser(String tag) {
		
		if (!userViews.containsKey(tag)) {
			return false;
		}
		
		UserPreview preview = userViews.remove(tag);
		viewOrder.remove(preview);
		removeView(preview);
		
		layoutResolver.start();
		return true;
	}
	
	public synchronized UserPreview getPreview(String tag) throws IllegalArgumentException {
		
		if (!userViews.containsKey(tag)) {
			throw new IllegalArgumentException();
		}
		return userViews.get(tag);
	}
	
	/**
	 * Moves the preview to index 0 once it has a render view, so it becomes the main view, or the
	 * first candidate in thumbnail style.
	 */
	public synchronized UserPreview createUserPreview(String tag, SurfaceHolder.Callback renderCallback) throws IllegalArgumentException, IllegalStateException {
		
		if (!userViews.containsKey(tag)) {
			throw new IllegalArgumentException();
		}
		UserPreview preview = userViews.get(tag);
		preview.createRenderView(renderCallback);
		viewOrder.remove(preview);
		viewOrder.add(0, preview);
		layoutResolver.start();
		return preview;
	}
	
	/**
	 * Also moves the preview to index 0. In thumbnail style, the next preview that still has a
	 * render view becomes the main view.
	 */
	public synchronized void destroyUserPreview(String tag) throws IllegalArgumentException, IllegalStateException {
		if (!userViews.containsKey(tag)) {
			throw new IllegalArgumentException();
		}

		UserPreview preview = userViews.get(tag);
		preview.destroyRenderView();
		viewOrder.remove(preview);
		viewOrder.add(0, preview);
		layoutResolver.start();
	}
	
	/**
	 * Replaces every setting at once. The background colors of this view and the cover were set in
	 * the constructor from the defaults and are not reapplied here.
	 */
	public void setParameters(Parameters params) {
		selfParams = params;
		layoutResolver.start();
	}

	/**
	 * Moving a child to the top of its parent needs a new layout pass and a redraw before the new
	 * stacking shows on screen.
	 */
	protected void bringToFront(View view) {
		view.bringToFront();
		view.requestLayout();
		view.invalidate();
	}
	
	public synchronized void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	@Override
	public synchronized void onAudioChanged(CameraView view, boolean isEnabled) {
		if (actionListener != null) {
			actionListener.onAudioStateChangeRequest((String) view.getTag(), isEnabled);
		}
	}

	@Override
	public void onVideoChanged(CameraView view, boolean isEnabled) {
		if (actionListener != null) {
			actionListener.onVideoStateChangeRequest((String) view.getTag(), isEnabled);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// The relayout waits for the next global layout, so it runs with the new size in place.
		// The listener removes itself, so it fires once per size change.
		selfWidth = width;
		selfHeight = height;
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layoutResolver.start();
				ConferenceView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

		});
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}
	
	private class ActionDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Always consumes the double tap and requests a fixed 100x100 size.
			synchronized (ConferenceView.this) {
				if (actionListener != null) {
					actionListener.onResizeRequest(100, 100);
				}
				return true;
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, // down initial position
				MotionEvent e2, //up or final position
				float velocityX, float velocityY) {
			
			// Start minus end: dx and dy are positive for flings to the left and upward.
			float dy = e1.getY() - e2.getY();
			float dx = e1.getX() - e2.getX();
			if (viewOrder.size() > 1) {
				// Thumbnail style rotates the whole list. For example, [A,B,C] flung left or up
				// becomes [B,C,A], and a fling right or down gives [C,A,B].
				if (selfParams.thumbnailStyle) {
					if (dx > 0 || dy > 0) {
						viewOrder.add(viewOrder.remove(0));
					} else {
						viewOrder.add(0, viewOrder.remove(viewOrder.size() - 1));
					}
					layoutResolver.start();
					
				} else if (selfWidth > selfHeight && 
						e1.getX() > selfWidth - smallVideoWidth &&
						Math.abs(dy) > selfHeight / (VIDEO_COL_COUNT * 3)) {
					if (dy > 0) {
						viewOrder.add(viewOrder.remove(1));
					} else {
						viewOrder.add(1, viewOrder.remove(viewOrder.size() - 1));
					}
					layoutResolver.start();
				} else if (selfWidth < selfHeight && 
						e1.getY() > selfHeight - smallVideoHeight &&
						Math.abs(dx) > selfWidth/ (VIDEO_ROW_COUNT * 3)) {
					if (dx > 0) {
						viewOrder.add(viewOrder.remove(1));
					} else {
						viewOrder.add(1, viewOrder.remove(viewOrder.size() - 1));
					}
					layoutResolver.start();
				}
			}
			// Returning false lets dispatchTouchEvent still handle the ACTION_UP that ended the
			// fling, clearing the move state.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Moving is enabled only in thumbnail style with a listener set. The main view's
			// border turns to the selected color as feedback until the finger lifts.
			if (actionListener != null && selfParams.thumbnailStyle) {
				moveEnabled = true;
				vibrator.vibrate(200);
				
				if (!viewOrder.isEmpty()) {
					UserPreview userPreview = viewOrder.get(0);
					userPreview.setBorderStyle(selfParams.previewBorderWidth, selfParams.selectedPreviewBorderColor);
				}
			}
			super.onLongPress(e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		synchronized (this) {
			// Every event reaches the gesture detector first. The manual tracking uses raw screen
			// coordinates, so the deltas are unaffected if the owner moves the view in response.
			if (!gestureDetector.onTouchEvent(event) && actionListener != null) {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// Lifting the finger restores the main view's border to its self or unselected
				// color and ends moving.
				case MotionEvent.ACTION_UP:
					startX = 0;
					startY = 0;
					
					if (moveEnabled) {
						if (!viewOrder.isEmpty()) {
							UserPreview userPreview = viewOrder.get(0);
							if (SELF_KEY.equals(userPreview.getTag())) {
								userPreview.setBorderStyle(selfParams.previewBorderWidth, selfParams.selfPreviewBorderColor);
							} else {
								userPreview.setBorderStyle(selfParams.previewBorderWidth, selfParams.unselectedPreviewBorderColor);
							}
						}
						moveEnabled = false;
					}
					
					break;
				case MotionEvent.ACTION_DOWN:
					startX = x;
					startY = y;
					break;
				case MotionEvent.ACTION_MOVE:
					if (moveEnabled) {
						// For example, down at (100,100) then a move to (110,95) reports (10,-5),
						// and the next move is measured from (110,95).
						actionListener.onMoveRequest(x - startX, y - startY);
						startX = x;
						startY = y;
					}
					break;
				}
			}
		}
		// Always passed on, so the previews still get taps and clicks whatever the gestures did.
		return super.dispatchTouchEvent(event);
	}
}
