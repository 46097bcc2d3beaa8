package com.pelvalin.integratech.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalin.view.ConferenceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The video-conference grid as a caller shows it: an activity of the example with a ConferenceView of two users, the
 * user of this device and Bob. The run taps the audio and video buttons of the large view, taps Bob's thumbnail to
 * make his view the large one and taps his buttons, double-taps the grid and, in the thumbnail style, drags it; it
 * prints what the grid's ActionListener got, and fails unless it got each of these, and draws the grid to
 * target/conference.png. Run it with {@code mvn test -Dtest=ConferenceStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The grid needs no part of the app's own application, whose store may load its native library once a process.
@Config(application = Application.class)
public class ConferenceStart {

    public static class Grid extends Activity implements ConferenceView.ActionListener {

        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        ConferenceView conference;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            conference = new ConferenceView(this);
            conference.registerUser(this, "bob@home.test", "Bob");
            conference.registerUser(this, ConferenceView.SELF_KEY, "Anna (you)");
            conference.setActionListener(this);
            setContentView(conference);
        }

        @Override
        public void onAudioStateChangeRequest(String streamId, boolean isEnabled) {
            requests.add("audio of " + streamId + (isEnabled ? " on" : " off"));
        }

        @Override
        public void onVideoStateChangeRequest(String streamId, boolean isEnabled) {
            requests.add("video of " + streamId + (isEnabled ? " on" : " off"));
        }

        @Override
        public void onResizeRequest(int videoWidth, int videoHeight) {
            requests.add("resize to " + videoWidth + "x" + videoHeight);
        }

        @Override
        public void onMoveRequest(int xDelta, int yDelta) {
            requests.add("move by " + xDelta + "," + yDelta);
        }
    }

    @Test
    public void run() throws Exception {
        Grid grid = Robolectric.buildActivity(Grid.class).setup().get();
        // The grid lays its views out, then its cover fades.
        idle(2100);
        View screen = grid.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/conference.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (String user : new String[] {ConferenceView.SELF_KEY, "bob@home.test"}) {
            if (!user.equals(ConferenceView.SELF_KEY)) {
                // A tap on the thumbnail makes it the large view, whose buttons show.
                tap(screen, grid.conference.getPreview(user));
                idle(300);
            }
            for (View button : buttons(grid.conference.getPreview(user))) {
                tap(screen, button);
                idle(400);
            }
        }
        tap(screen, grid.conference);
        idle(100);
        tap(screen, grid.conference);
        idle(400);

        Map<String, Object> thumbnails = new HashMap<>();
        thumbnails.put("thumbnail-style", true);
        grid.conference.setParameters(new ConferenceView.Parameters(thumbnails));
        idle(2100);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(1000);
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 130, 90, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 1050, MotionEvent.ACTION_MOVE, 160, 80, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 160, 80, 0));

        System.out.println("listener: " + grid.requests);
        System.out.println("grid drawn to target/conference.png");
        assertEquals(Arrays.asList("audio of _self_ on", "video of _self_ on", "audio of bob@home.test on",
                "video of bob@home.test on", "resize to 100x100", "move by 30,-10", "move by 30,-10"), grid.requests);
    }

    /**
     * The audio and video buttons of a user's view: the row of two images.
     */
    private static List<View> buttons(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() == 2 && group.getChildAt(0) instanceof ImageView
                    && group.getChildAt(1) instanceof ImageView) {
                found.add(group.getChildAt(0));
                found.add(group.getChildAt(1));
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(buttons(group.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * A finger's tap on the screen at the middle of the view, if it is shown.
     */
    private static void tap(View screen, View view) {
        if (!view.isShown()) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
