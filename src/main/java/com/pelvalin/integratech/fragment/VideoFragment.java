/*
 * Shows a device's live video in a MonitoringView and lets the user cut a clip from it.
 * onCreateView registers the view with a MediaCenter for the device in featureData, so
 * setFeatureData must be called before the view is built. A translucent button on the video
 * appears while the user touches it and opens a panel of export controls. That panel fills start
 * and stop times from playback progress or from date and time pickers, then hands an ExtractorTask
 * to the MediaExtractionInterface. Flings on the preview grow or shrink the video by changing the
 * weight sum of the surrounding home base container. They work only after the first connection
 * result, and the layout is switched between portrait and landscape by the shared minimized and
 * isTablet flags.
 */
package com.pelvalin.integratech.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterBuilder;
import com.pelvalin.integratech.rest.ExtractorTask;
import com.pelvalin.logger.Log;
import com.pelvalin.mediautils.MediaCenter;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.resources.Toast;
import com.pelvalin.view.MonitoringView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Used to show live video and display the media export controls.
 */
public class VideoFragment extends Fragment
{
    private static final String LOG_TAG = VideoFragment.class.getName();
    /**
     * Delay in milliseconds between lifting a finger from the video and hiding the cut button
     * again.
     */
    private static final int CONTROL_TIMEOUT = 3000;
    /**
     * Static, so it is shared by every instance; onCreateView sets it from the screen size class,
     * and it changes both the export layout and what a stop fling does.
     */
    private static boolean isTablet;

    /**
     * Used both to write times into the edit fields and to parse them back on export, so text the
     * fragment fills in always parses; precision is whole seconds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
    /**
     * Posted after a touch ends and removed on the next touch down, so only a pause of
     * CONTROL_TIMEOUT without touching hides the button.
     */
    private final Runnable cutHideRunnable = new Runnable() {
        @Override
        public void run() {
            cutButton.setVisibility(View.GONE);
        }
    };

    /**
     * Its device jid is read during onCreateView and on every export, so it must be set before
     * either happens.
     */
    private BundleData.DeviceData.FeatureData featureData;
    /**
     * Receives the fullscreen start, stop and minimized callbacks from FlingListener and is not
     * null-checked there.
     */
    private AdapterBuilder.FullScreenVideoListener featureListener;
    /**
     * While this is null, connection results are dropped, ENDPOINT_FAILED is not retried and
     * flinging never becomes active.
     */
    private MediaCenter.ResultListener resultListener;
    private MonitoringView monitoringView;
    private MediaCenter mediaCenter;
    private FrameLayout videoFragmentContainer;
    private RelativeLayout videoContainer;
    private LinearLayout homeBaseContainer;
    private ScrollView exportControls;
    /**
     * Called with each assembled export request and not null-checked, so it must be set before the
     * extract button is used.
     */
    private MediaExtractionInterface extractionListener;
    private TextView cutButton;
    private GestureDetectorCompat gestureDetector;
    private FlingListener flingListener;

    /**
     * Cleared by a start fling and set by the first stop fling on a tablet; on a tablet, true
     * forces the portrait export layout.
     */
    private boolean minimized;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * all data arrives through the setters.
     */
    public VideoFragment()
    {
        super();
    }

    /**
     * Returns the feature data.
     *
     * @return The feature data
     */
    public BundleData.DeviceData.FeatureData getFeatureData()
    {
        return featureData;
    }

    /**
     * Returns the feature listener.
     *
     * @return The feature listener.
     */
    public AdapterBuilder.FullScreenVideoListener getFeatureListener()
    {
        return featureListener;
    }

    /**
     * Returns the video view.
     *
     * @return The video view.
     */
    public MonitoringView getMonitoringView()
    {
        return monitoringView;
    }

    /**
     * Returns the result listener.
     *
     * @return The result listener.
     */
    public MediaCenter.ResultListener getResultListener()
    {
        return resultListener;
    }

    /**
     * Returns true if the video is minimized, else false.
     *
     * @return True if the video is minimized.
     */
    public boolean isMinimized()
    {
        return minimized;
    }

    /**
     * Called when the activity's configuration changes.
     *
     * @param newConfig: The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-lays out the export controls so their orientation follows the new configuration.
        setExportControlOrientation(newConfig);
    }

    /**
     * Called when the fragment is creating a view.
     *
     * @param inflater:           The layout inflater.
     * @param container:          The view's container.
     * @param savedInstanceState: Additional state data.
     *
     * @return The newly created view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // this is required to determine the proper orientation handler
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Any failure while building the view is logged here, onDestroyView tidies up whatever
        // exists, and null is returned so the fragment shows no view. Failures include missing
        // featureData, a container without the expected ids, or a parent that is not a
        // LinearLayout.
        try {
            videoContainer = new RelativeLayout(inflater.getContext());

            monitoringView = new MonitoringView(inflater.getContext());
            mediaCenter = new MediaCenter();

            monitoringView.disableReplay();
            // When resultListener is set, ENDPOINT_FAILED re-registers the same view with this
            // same listener, so that error is retried and not reported. Any other error, or
            // success, activates flinging and is forwarded.
            mediaCenter.registerVideo(monitoringView, featureData.getDevice().getJid(), true, new MediaCenter.ResultListener() {
                @Override
                public void onError(com.pelvalin.protocol.error.Error error) {
                    if (resultListener != null) {
                        if (error == com.pelvalin.protocol.error.Error.ENDPOINT_FAILED) {
                            mediaCenter.registerVideo(monitoringView, featureData.getDevice().getJid(), true, this);
                        } else {
                            flingListener.setActive(true);
                            resultListener.onError(error);
                        }
                    }
                }

                @Override
                public void onSuccess(String jid) {
                    if (resultListener != null) {
                        flingListener.setActive(true);
                        resultListener.onSuccess(jid);
                    }
                }
            });

            // Its active flag starts false and is set by the connection callbacks above.
            flingListener = new FlingListener();
            gestureDetector = new GestureDetectorCompat(getContext(), flingListener);

            // The container passed in must hold R.id.container_fragment, whose parent must be a
            // LinearLayout holding the home base container that flings resize.
            videoFragmentContainer = (FrameLayout) container.findViewById(R.id.container_fragment);
            homeBaseContainer = (LinearLayout) ((LinearLayout) videoFragmentContainer.getParent()).findViewById(R.id.home_base_container);

            // Only touches on the preview reach the gesture detector, so flings are detected there
            // and not on the export panel.
            monitoringView.getPreview(String.valueOf(monitoringView.getId())).setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

            // video renders in the MonitoringView
            videoFragmentContainer.setVisibility(View.VISIBLE);

            // The cut button sits inside the monitoring view; createCutButton also installs the
            // touch listener on videoContainer, which must already exist.
            monitoringView.addView(createCutButton());
            createExportControls(inflater);

            videoContainer.addView(monitoringView);
            // exportControls must be added before the next call, because
            // setExportControlOrientation finds the panel's inner containers through
            // videoContainer.
            videoContainer.addView(exportControls);

            setExportControlOrientation(getResources().getConfiguration());

            return videoContainer;
        } catch (Exception e) {
            Log.e(LOG_TAG, "[onCreateView] message: " + e);
            onDestroyView();
        }

        return null;
    }

    @Override
    public void onDestroyView()
    {
        try
        {
            // Exceptions are swallowed because this also runs from the onCreateView failure path,
            // where these views may not exist yet.
            monitoringView.destroyCameraPreview(String.valueOf(monitoringView.getId()));
            exportControls.setVisibility(View.GONE);
        }
        catch (Exception ignored) { }

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        mediaCenter.onStop();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try
        {
            // A failure to restart the stream is logged so that resuming the fragment does not
            // crash.
            mediaCenter.onStart();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Failed to resume video fragment. Error: " + e);
        }

        super.onResume();
    }

    /**
     * Sets the feature data for the video.
     *
     * @param featureData: The feature data to apply
     */
    public void setFeatureData(BundleData.DeviceData.FeatureData featureData) {
        this.featureData = featureData;
    }

    /**
     * Sets the feature listener.
     *
     * @param featureListener: The feature listener.
     */
    public void setFeatureListener(AdapterBuilder.FullScreenVideoListener featureListener) {
        this.featureListener = featureListener;
    }

    /**
     * Sets the media extraction listener.
     *
     * @param listener: The listener.
     */
    public void setMediaExtractionListener(MediaExtractionInterface listener) {
        extractionListener = listener;
    }

    /**
     * Sets the video minimized flag.
     *
     * @param minimized: The minimized flag.
     */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    /**
     * Sets the result listener.
     *
     * @param listener: The result listener- called on a connection success or failure.
     */
    public void setResultListener(MediaCenter.ResultListener listener) {
        resultListener = listener;
    }

    private View createCutButton()
    {
        cutButton = new TextView(getContext());

        // Toggles the export panel. On opening, start is one minute before now and stop is now.
        // For example, at 10:15:30 start becomes 10:14:30 of the same day, and the label is the
        // start text with its space replaced by an underscore.
        cutButton.setOnClickListener(view -> {
            if (exportControls.getVisibility() == View.VISIBLE) {
                exportControls.setVisibility(View.GONE);
            } else {
                exportControls.setVisibility(View.VISIBLE);
                exportControls.bringToFront();

                EditText start = ((EditText) exportControls.findViewById(R.id.fragment_video_extractor_start_time_edit));
                EditText stop = ((EditText) exportControls.findViewById(R.id.fragment_video_extractor_stop_time_edit));
                EditText label = ((EditText) exportControls.findViewById(R.id.fragment_video_extractor_task_label_edit));

                // Add default start and stop values for export.

                Date date = new Date();
                String dateString = dateFormat.format(date.getTime() - (60 * 1000));

                start.setText(dateString);
                stop.setText(dateFormat.format(date.getTime()));
                label.setText(dateString.replace(" ", "_"));
            }
        });

        cutButton.setVisibility(View.GONE);
        cutButton.setTextColor(getResources().getColor(R.color.orange_media_export));

        // convert margins from dp to px
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = lp.topMargin = 5 * size;

        cutButton.setTypeface(Typeface.DEFAULT_BOLD);
        cutButton.setLayoutParams(lp);

        // The padding spaces keep the text off the white border.
        SpannableString content = new SpannableString(" " + getString(R.string.label_extractor) + " ");
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);

        cutButton.setText(content);

        GradientDrawable background = new GradientDrawable();

        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setColor(Color.BLACK);
        background.setStroke(2 * size, Color.WHITE);
        background.setCornerRadius(3 * size);

        cutButton.setBackground(background);
        // The unit is sp, the default for setTextSize, and the alpha of 0.5 keeps the video
        // visible behind the button.
        cutButton.setTextSize(24);
        cutButton.setAlpha(0.5f);

        // A press cancels any pending hide and shows the button, and a release schedules the hide.
        // Every event is still forwarded to the monitoring view, and returning true keeps
        // videoContainer receiving the rest of the gesture.
        videoContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                videoContainer.removeCallbacks(cutHideRunnable);
                cutButton.setVisibility(View.VISIBLE);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                videoContainer.postDelayed(cutHideRunnable, CONTROL_TIMEOUT);
            }

            // send touch events to the monitoring view
            monitoringView.dispatchTouchEvent(event);
            return true;
        });

        return cutButton;
    }

    /**
     * Creates the controls used for media extraction.
     *
     * @param inflater: The layout inflater.
     */
    private void createExportControls(LayoutInflater inflater)
    {
        // Inflated without a parent, so its XML layout params are not applied;
        // setExportControlOrientation supplies them.
        exportControls = (ScrollView) inflater.inflate(R.layout.fragment_video_extractor, null);

        Button startTime = (Button) exportControls.findViewById(R.id.fragment_video_extractor_start_time_button);
        Button stopTime = (Button) exportControls.findViewById(R.id.fragment_video_extractor_stop_time_button);
        Button extract = (Button) exportControls.findViewById(R.id.fragment_video_extractor_extract);
        EditText startEdit = (EditText) exportControls.findViewById(R.id.fragment_video_extractor_start_time_edit);
        EditText stopEdit = (EditText) exportControls.findViewById(R.id.fragment_video_extractor_stop_time_edit);
        EditText labelEdit = (EditText) exportControls.findViewById(R.id.fragment_video_extractor_task_label_edit);

        startTime.setOnClickListener(view -> {
            // Takes the current playback position of the stream, so the user can mark start and
            // stop while watching.
            String time = dateFormat.format(mediaCenter.getMonitoringView().getProgressTime());
            startEdit.setText(time);
        });

        stopTime.setOnClickListener(view -> {
            String time = dateFormat.format(mediaCenter.getMonitoringView().getProgressTime());
            stopEdit.setText(time);
        });

        // Builds the request from the fields. If either time fails to parse with dateFormat, a
        // toast is shown and nothing is sent. Quality is always HIGH and the label is passed
        // exactly as typed, even when empty.
        extract.setOnClickListener(view -> {
            ExtractorTask request = new ExtractorTask();

            request.setCameraJid(featureData.getDevice().getJid());

            try
            {
                request.setBegin(dateFormat.parse(startEdit.getText().toString()));
            }
            catch (ParseException e)
            {
                // invalid input
                Toast.makeText(getContext(), R.string.label_extractor_export_fail, android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            try
            {
                request.setEnd(dateFormat.parse(stopEdit.getText().toString()));
            }
            catch (ParseException e)
            {
                // invalid input
                Toast.makeText(getContext(), R.string.label_extractor_export_fail, android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            request.setQuality(ExtractorTask.Quality.HIGH);
            request.setLabel(labelEdit.getText().toString());

            extractionListener.onExport(request);
        });

        // Only a release over the right-hand compound drawable opens the pickers. For example,
        // with a 400 px wide field and a 48 px icon, x of 352 or more counts. Other touches return
        // false, so normal editing still works.
        startEdit.setOnTouchListener((v, event) -> {
            boolean handled = false;

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (event.getX() >= (startEdit.getWidth() - startEdit.getCompoundDrawables()[2].getBounds().width()))
                {
                    getDateFromDialog(startEdit);
                    handled = true;
                }
            }

            return handled;
        });

        stopEdit.setOnTouchListener((v, event) -> {
            boolean handled = false;

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (event.getX() >= (stopEdit.getWidth() - stopEdit.getCompoundDrawables()[2].getBounds().width()))
                {
                    getDateFromDialog(stopEdit);
                    handled = true;
                }
            }

            return handled;
        });

        exportControls.setVisibility(View.GONE);
    }

    /**
     * Prompts the user to enter a date and hour of an export.
     *
     * @param editText: The edit text to update with a timestamp.
     */
    private void getDateFromDialog(EditText editText)
    {
        // Supplies the current date and time as the initial picker values.
        final Calendar calendar = Calendar.getInstance();

        // The date picker opens the time picker only after a date is chosen, so a time is never
        // set without a date. The time picker runs in 24-hour mode.
        DatePickerDialog.OnDateSetListener dateListener = (view, year, month, day) -> {

            TimePickerDialog.OnTimeSetListener timeListener = (timePicker, hour, minute) -> {
                // Months are zero-based in both DatePicker and Calendar, so the value passes
                // straight through; seconds are zero and the default time zone applies.
                Calendar time = new GregorianCalendar(year, month, day, hour, minute);
                Timestamp stamp = new Timestamp(time.getTimeInMillis());

                // The text update is posted to the UI thread, and a failure in the Timestamp
                // conversion is only logged, leaving the field unchanged.
                getActivity().runOnUiThread(() -> {
                    try
                    {
                        String ts = dateFormat.format(stamp.toTime());
                        editText.setText(ts);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "Failed to parse timestamp " + e);
                    }
                });

            };

            new TimePickerDialog(getActivity(), R.style.Theme_DateTimePicker, timeListener,
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        };

        new DatePickerDialog(getActivity(), R.style.Theme_DateTimePicker, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Changes the layout of the export controls relative to the current device configuration.
     *
     * @param config: The device configuration.
     */
    private void setExportControlOrientation(Configuration config)
    {
        // A minimized video on a tablet always uses the portrait arrangement, whatever the screen
        // orientation.
        Boolean portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isTablet && minimized)
            portrait = true;

        LinearLayout startContainer = (LinearLayout) videoContainer.findViewById(R.id.fragment_video_extractor_start_time_container);
        LinearLayout stopContainer = (LinearLayout) videoContainer.findViewById(R.id.fragment_video_extractor_stop_time_container);
        LinearLayout exportContainer = (LinearLayout) videoContainer.findViewById(R.id.fragment_video_extractor_button_container);

        startContainer.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        stopContainer.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        exportContainer.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // extractorParams ends up on monitoringView and monitoringViewParams on exportControls. In
        // portrait the video is full width above the panel, and the panel is full width at the
        // bottom. In landscape the video sits left of the panel, which wraps its width against the
        // right edge.
        RelativeLayout.LayoutParams extractorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams monitoringViewParams;

        if (portrait)
        {
            monitoringViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            extractorParams.addRule(RelativeLayout.ABOVE, exportControls.getId());
            monitoringViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else
        {
            monitoringViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            extractorParams.addRule(RelativeLayout.LEFT_OF, exportControls.getId());
            monitoringViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        monitoringView.setLayoutParams(extractorParams);
        exportControls.setLayoutParams(monitoringViewParams);
    }

    /**
     * Ignores flings until setActive(true). It picks the dominant axis and needs more than 100 px
     * of travel and more than 100 px/s of speed on it. For example, dx -150, dy 40 and vx -800 is
     * a left fling, which starts fullscreen; right or down flings stop it. It always returns the
     * default result.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        private final static int SWIPE_THRESHOLD = 100;
        private final static int SWIPE_VELOCITY_THRESHOLD = 100;
        private boolean active = false;

        /**
         * Returns true if the fling is active, else false.
         *
         * @return True if the fling is active.
         */
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Before the first connection result, flings fall through to the default handling and
            // change nothing.
            if (!active) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            if (Math.abs(diffX) > Math.abs(diffY))
            {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (diffX > 0)
                        fullscreenStop();
                    else
                        fullscreenStart();
                }
            }
            else
            {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (diffY > 0)
                        fullscreenStop();
                    else
                        fullscreenStart();
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Sets the fling status.
         *
         * @param value: The fling status.
         */
        void setActive(boolean value) {
            active = value;
        }

        /**
         * Starts full screen mode.
         */
        private void fullscreenStart()
        {
            // only start full screen if it's not already started
            if (homeBaseContainer.getWeightSum() != 1)
            {
                // A weight sum of 1 lets the video take the whole container; the check stops
                // repeated start flings from calling onFullscreenVideoStart again.
                homeBaseContainer.setWeightSum(1);
                homeBaseContainer.invalidate();
                homeBaseContainer.requestLayout();
                featureListener.onFullscreenVideoStart(VideoFragment.this);
            }

            // The minimized flag is cleared even when fullscreen was already on, so the export
            // layout follows the real orientation again.
            minimized = false;
            setExportControlOrientation(getResources().getConfiguration());
        }

        /**
         * Stops full screen mode.
         */
        private void fullscreenStop()
        {
            // A tablet gets a weight sum of 2 so the video shares the screen; a phone returns to
            // 1.
            homeBaseContainer.setWeightSum(((isTablet) ? 2 : 1));
            homeBaseContainer.requestLayout();

            if (isTablet)
            {
                // On a tablet the first stop fling only minimizes, and a second stop fling while
                // minimized ends the video through onFullscreenVideoStop.
                if (minimized)
                {
                    featureListener.onFullscreenVideoStop();
                }
                else
                {
                    // The minimized callback is deferred until the container is about to draw with
                    // its new weights. The listener removes itself, so the callback fires once.
                    homeBaseContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            featureListener.onFullscreenVideoMinimized();
                            homeBaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });

                    // Set before the relayout below, so a tablet immediately gets the portrait
                    // export layout.
                    minimized = true;
                }
            }
            else
            {
                featureListener.onFullscreenVideoStop();
            }

            setExportControlOrientation(getResources().getConfiguration());
        }
    }

    /**
     * Implemented by the host to receive each export request assembled from the panel's fields.
     */
    public interface MediaExtractionInterface
    {
        void onExport(ExtractorTask request);
    }
}
