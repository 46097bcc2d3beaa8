/*
 * Drives the signed-in app's camera and microphone cards, full-screen video, export list and
 * camera tilt through Robolectric, and judges each by what reaches the host: frames counted by a
 * registered H.264 decoder, non-silent samples counted by the speaker shadow, bundle autostart
 * read over REST, and the camera's state read over a second XMPP login. Each test that signs in
 * waits for the XMPP service to connect, acts on the views, and stops the host's services in a
 * finally block whatever the outcome. Video flows only after surfaceCreated has handed the render
 * view's fake holder to its callbacks, so every video test first waits for a render view to exist.
 * One test drives a Stream on its own against a local socket, with no app running.
 */
package com.pelvalin.integratech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalin.device.Device;
import com.pelvalin.device.DeviceStateListener;
import com.pelvalin.integratech.fragment.MediaExtractorFragment;
import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.media.Channel;
import com.pelvalin.mediautils.Stream;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.view.CameraPreview;
import com.pelvalin.view.MonitoringView;
import com.pelvalin.xmpp.smack.SmackService;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera and microphone cards of the started app against the stand-ins of this machine (stubs/start.sh).
 */
@Config(shadows = MediaCardsTest.SurfaceViewWithSurface.class)
public class MediaCardsTest extends AppTest {

    /**
     * The host's surface view: Robolectric's has no Surface to render to, a device's has.
     */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One fake holder per shadowed view, whose getSurface gives a Surface built on a
         * SurfaceTexture; both getHolder and getFakeSurfaceHolder return this same object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Made once per holder, so every getSurface call on it returns the same Surface.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        /**
         * Returning the field rather than a new holder matters: surfaceCreated reads the callbacks
         * from getFakeSurfaceHolder and passes getHolder's result to them, so both must be one
         * object.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /**
     * Cards are looked up by these device addresses; the garage camera is searched for only after
     * the Security view is opened.
     */
    private static final String CAMERA = "camera@hermess.home.test";
    private static final String MICROPHONE = "microphone@hermess.home.test";
    private static final String GARAGE_CAMERA = "garage-camera@home.test";

    @Test
    public void theCameraCardPlaysAndStopsTheLivePicture() throws Exception {
        // The counting decoder is registered before sign-in, so the counter is in place before the
        // app starts any video.
        AtomicInteger decoded = countDecodedFrames();
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            // runUntil returns whether the condition held within the limit in milliseconds, here
            // 20 s.
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            View card = DeviceCardsTest.card(home, CAMERA);
            card.findViewById(R.id.card_item_camera_toggle_button).performClick();
            CameraPreview preview = preview(card);
            // The render view is created some time after the toggle click, not during it, hence
            // the wait.
            assertTrue(Host.runUntil(() -> preview.getRenderView() != null, 20000));
            // Without firing the surface callbacks the app has no surface to decode into, and the
            // frame count below would stay at zero.
            surfaceCreated(preview);
            // Five frames show the live picture is flowing; the message gives the count if the
            // wait runs out.
            assertTrue("decoded " + decoded.get(), Host.runUntil(() -> decoded.get() >= 5, 20000));
            // A camera started on its card starts with it next time: the server keeps its bundle's autostart.
            assertTrue(Host.runUntil(() -> Boolean.TRUE.equals(autostart(7)), 20000));

            // Its badge asks the camera for the high quality stream, which it then marks.
            TextView quality = (TextView) DeviceCardsTest.withText(preview, " HQ ");
            // Kept so the wait below can tell when the preview has replaced it with a new render
            // view for the high-quality stream.
            SurfaceView low = preview.getRenderView();
            quality.performClick();
            assertTrue(Host.runUntil(() -> preview.getRenderView() != null && preview.getRenderView() != low, 20000));
            // The new render view has callbacks of its own, so they are fired again for the HQ
            // stream.
            surfaceCreated(preview);
            assertTrue(Host.runUntil(() -> quality.getCurrentTextColor() == Color.parseColor("#ff5800"), 20000));

            // The controls take a tap again a second after the start.
            Host.runUntil(() -> false, 1500);
            card.findViewById(R.id.card_item_camera_toggle_button).performClick();
            // The preview hides on the click itself, before any waiting.
            assertEquals(View.GONE, preview.getVisibility());
            Host.runUntil(() -> false, 1000);
            // After one second for frames already under way, the count is taken; a second with no
            // change then shows decoding has stopped.
            int stopped = decoded.get();
            Host.runUntil(() -> false, 1000);
            assertEquals(stopped, decoded.get());
            // Stopping from the card clears the autostart that starting set.
            assertTrue(Host.runUntil(() -> Boolean.FALSE.equals(autostart(7)), 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void aStreamStoppedBeforeItsEndpointOpensClosesItUnheard() throws Exception {
        // Port 0 lets the system pick a free port; this socket plays the media host.
        try (ServerSocket media = new ServerSocket(0)) {
            // The channel and listener ignore every call; only what the socket receives is
            // checked.
            Stream stream = new Stream(new Channel() {
                @Override
                public void play(byte[] frame, int offset, int size, long time) {
                }

                @Override
                public void flush() {
                }
            }, new Stream.StreamListener() {
                @Override
                public void onCache(Stream stream, int fullness) {
                }

                @Override
                public void onClose(Stream stream) {
                }

                @Override
                public void onError(Stream stream, Exception e) {
                }

                @Override
                public void onPause(Stream stream) {
                }

                @Override
                public void onResume(Stream stream, long pos) {
                }

                @Override
                public void onSeek(Stream stream, long pos) {
                }

                @Override
                public void onStart(Stream stream) {
                }
            });
            // Held, so that the endpoint opens only after the stop.
            synchronized (stream) {
                stream.start("127.0.0.1", media.getLocalPort(), "token-1", "cam-1", true);
                // stop runs while the stream's lock is still held, so it comes before the endpoint
                // opens.
                stream.stop();
            }
            // accept blocks until the stream connects.
            try (Socket host = media.accept()) {
                // With a 10 s timeout, a read that never ends throws instead of hanging the test;
                // -1 means the peer closed without sending a byte.
                host.setSoTimeout(10000);
                // The endpoint is closed before it authenticates: the media host hears nothing.
                assertEquals(-1, host.getInputStream().read());
            }
        }
    }

    @Test
    public void aTimeRangeExportedFromTheFullScreenVideoIsListedUntilItsFileIsReadyAndRemoved() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            DeviceCardsTest.card(home, CAMERA).findViewById(R.id.card_item_camera_full_screen_button).performClick();
            // Runs the pending fragment transaction so the video fragment is current when read.
            ShadowLooper.idleMainLooper();
            VideoFragment video = (VideoFragment) FragmentStateManager.getInstance().getCurrentFragment();

            // The cut button shows while the video is touched; it fills the last minute in.
            video.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // shownWithText finds a visible view whose text is the label padded with a space on
            // each side.
            View cut = DeviceCardsTest.shownWithText(video.getView(), " " + home.getString(R.string.label_extractor) + " ");
            cut.performClick();
            // The toast text starts with the success label, which is all that is checked; what
            // follows it can vary.
            video.getView().findViewById(R.id.fragment_video_extractor_extract).performClick();
            assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null && HomeStart.texts(ShadowToast.getLatestToast()
                    .getView()).get(0).startsWith(home.getString(R.string.label_extractor_export_success)), 20000));

            // The exports page is opened from the overflow menu.
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_exports);
            ShadowLooper.idleMainLooper();
            MediaExtractorFragment exports = (MediaExtractorFragment) FragmentStateManager.getInstance().getCurrentFragment();
            RecyclerView list = exports.getView().findViewById(R.id.paginate_recycler_view);
            String download = home.getString(R.string.label_download);
            // The stand-in runs the extraction in steps; the list follows the newest task until its file is ready.
            assertTrue(Host.runUntil(() -> HomeStart.texts(list.getChildAt(0)).stream()
                    .anyMatch(text -> text.startsWith(download)), 30000));
            // Taken before the removal so the final wait can expect exactly one task fewer.
            int tasks = list.getAdapter().getItemCount();
            // Clears earlier started activities so the next one read is the one started by the
            // status tap.
            Shadows.shadowOf(home).clearNextStartedActivities();
            list.getChildAt(0).findViewById(R.id.fragment_media_extractor_list_status_text_view).performClick();
            // The started intent views a URL; fetching it with OkHttp and getting HTTP 200 shows
            // the file can be downloaded.
            Intent open = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(open.getDataString()).build()).execute().code());

            // Removal asks for confirmation; the dialog's positive button confirms it.
            list.getChildAt(0).findViewById(R.id.fragment_media_extractor_list_icon_remove).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == tasks - 1, 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * The device's speaker: it counts the samples of sound (not silence) that reach it.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static, so every AudioTrack the app makes adds to one count that the test reads
         * directly.
         */
        static final AtomicInteger played = new AtomicInteger();

        /**
         * Counts only the non-zero samples in the written slice; for example offset 2, size 3 over
         * {0, 0, 5, 0, -7} checks indices 2 to 4 and adds 2.
         */
        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                         boolean isBlocking) {
            for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
                if (audioData[i] != 0) {
                    played.incrementAndGet();
                }
            }
            // Reports every requested sample as written.
            return sizeInShorts;
        }
    }

    @Test
    @Config(shadows = Speaker.class)
    public void theMicrophoneCardPlaysWhatTheMicrophoneHearsUntilItIsStoppedFromItsButtonOrVolumeBar() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // The same control both starts and stops the microphone.
            DeviceCardsTest.card(home, MICROPHONE).findViewById(R.id.card_item_microphone_state).performClick();
            // Half a second of the microphone's 8 kHz tone
            assertTrue("played " + Speaker.played.get(), Host.runUntil(() -> Speaker.played.get() >= 4000, 20000));

            // A second click stops it; the two one-second pauses then confirm the count no longer
            // grows.
            DeviceCardsTest.card(home, MICROPHONE).findViewById(R.id.card_item_microphone_state).performClick();
            Host.runUntil(() -> false, 1000);
            int stopped = Speaker.played.get();
            Host.runUntil(() -> false, 1000);
            assertEquals(stopped, Speaker.played.get());

            // Its volume bar, set above nothing, plays it again, and set to nothing stops it.
            View volume = DeviceCardsTest.card(home, MICROPHONE).findViewById(R.id.card_item_microphone_slider);
            // A tap at 60% of the slider's width sets a volume above nothing.
            tap(volume, volume.getWidth() * 0.6f);
            // Measured from the count at the stop, so the earlier samples do not satisfy it.
            assertTrue(Host.runUntil(() -> Speaker.played.get() >= stopped + 4000, 20000));
            // A tap at x = 0 sets the volume to nothing, which stops the sound.
            tap(volume, 0);
            Host.runUntil(() -> false, 1000);
            int again = Speaker.played.get();
            Host.runUntil(() -> false, 1000);
            assertEquals(again, Speaker.played.get());
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void theFullScreenVideoOfASavedStreamReplaysFromEarlierAndGoesBackToLive() throws Exception {
        AtomicInteger decoded = countDecodedFrames();
        // Write storage permission is granted before sign-in.
        Shadows.shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            MonitoringView monitoring = openFullScreen(home);
            CameraPreview preview = preview(monitoring);
            assertTrue(Host.runUntil(() -> decoded.get() >= 5, 20000));

            // A touch shows the replay bar; a short press on its backward button goes back 15 seconds.
            monitoring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // The live label is visible only while the replay bar is shown.
            View backward = DeviceCardsTest.shownWithText(monitoring, home.getString(R.string.label_live));
            // The bar is the label's grandparent; its child 0 is the backward button and child 3
            // is clicked below to return to live.
            ViewGroup bar = (ViewGroup) backward.getParent().getParent();
            View back = bar.getChildAt(0);
            assertTrue(back.isShown());
            // A down and up both at time 0 make a press with no hold, which counts as a short
            // press.
            back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            // The frames that come then are from the saved stream, behind the clock.
            int before = decoded.get();
            // Frames counted from now on come after the jump back.
            assertTrue(Host.runUntil(() -> decoded.get() > before + 25, 20000));
            // getProgressTime is compared with the wall clock in milliseconds; a 15 s jump gives
            // about 15000, inside the 10 to 30 s window.
            long behind = System.currentTimeMillis() - monitoring.getProgressTime();
            assertTrue("behind by " + behind, behind > 10000 && behind < 30000);

            // After this click the frames must again be within 5 s of the clock.
            bar.getChildAt(3).performClick();
            int live = decoded.get();
            assertTrue(Host.runUntil(() -> decoded.get() > live + 25, 20000));
            assertTrue(System.currentTimeMillis() - monitoring.getProgressTime() < 5000);

            // On a phone, a swipe down the picture ends the full screen video.
            View.OnTouchListener swipe = Shadows.shadowOf(preview).getOnTouchListener();
            swipe.onTouch(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            swipe.onTouch(preview, MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
            swipe.onTouch(preview, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 500, 0));
            // Runs the fragment change so the state check sees it.
            ShadowLooper.idleMainLooper();
            assertTrue(FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.HOME));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheVideoOfACameraOpensBesideTheCards() throws Exception {
        AtomicInteger decoded = countDecodedFrames();
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            openFullScreen(home);
            // The xlarge-land qualifier makes a landscape tablet; there the video fragment opens
            // minimized.
            assertTrue(((VideoFragment) FragmentStateManager.getInstance().getCurrentFragment()).isMinimized());
            assertTrue(home.homeFragmentMain.isShown());
            // The cards keep their room beside the video.
            ShadowLooper.idleMainLooper();
            assertTrue(home.homeFragmentMain.getHeight() > 0 && home.homeFragmentMain.getWidth() > 0);
            assertTrue(Host.runUntil(() -> decoded.get() >= 5, 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void aCameraCardWhoseDeviceAnswersWithAnErrorShowsIt() throws Exception {
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            // The Security view holds a camera whose device is no more: the server answers for it.
            MapPlanTest.openView(home, "Security");
            // Five bundles mean the Security view's cards have loaded.
            assertTrue(Host.runUntil(() -> home.adapterCard.getBundles().size() == 5, 20000));
            View card = DeviceCardsTest.card(home, GARAGE_CAMERA);
            card.findViewById(R.id.card_item_camera_toggle_button).performClick();
            // The card asks again twice before it shows the error; the host makes each new picture's surface.
            List<SurfaceView> made = new ArrayList<>();
            // Each poll looks up the card afresh; a render view not seen before gets its surface
            // callbacks fired once and is recorded in made, so retries are served too.
            assertTrue(Host.runUntil(() -> {
                CameraPreview preview = preview(DeviceCardsTest.card(home, GARAGE_CAMERA));
                if (preview.getRenderView() != null && !made.contains(preview.getRenderView())) {
                    made.add(preview.getRenderView());
                    surfaceCreated(preview);
                }
                // The wait ends only when the card's text includes the device's error.
                return HomeStart.texts(DeviceCardsTest.card(home, GARAGE_CAMERA)).contains("service-unavailable");
            }, 20000));
        } finally {
            Host.stopServices();
        }
    }

    @Test
    public void theUpArrowOfTheFullScreenVideoTiltsTheCameraWhileItIsHeld() throws Exception {
        // Its counter is not read, but a decoder is still registered before the app starts.
        countDecodedFrames();
        // A second user, bob, reads the camera as another user's app would.
        ClientConnection bob = new ClientConnection(xmppConfiguration("bob", "bob-xmpp-token"));
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            assertTrue(Host.runUntil(() -> SmackService.getState() == SmackService.State.CONNECTED, 20000));
            MonitoringView monitoring = openFullScreen(home);
            CameraPreview preview = preview(monitoring);
            // The arrows work only once the preview reports PTZ enabled.
            assertTrue(Host.runUntil(preview::isPTZEnabled, 20000));
            bob.connect();
            bob.login("test");
            Device camera = new Device(bob, CAMERA);

            // A touch shows the arrows; the camera tilts while the up arrow is held and stops once it is let go.
            monitoring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // The up arrow is read from the preview's private field of that name.
            View up = ReflectionHelpers.getField(preview, "ivPtUp");
            assertTrue(up.isShown());
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Each poll calls tilt, which may wait up to 10 s for an answer.
            assertTrue(Host.runUntil(() -> tilt(camera) > 0, 20000));
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(Host.runUntil(() -> tilt(camera) == 0, 20000));
        } finally {
            // bob is disconnected before the host's services stop.
            bob.disconnect();
            Host.stopServices();
        }
    }

    /**
     * The vertical speed that the camera was last told, as another user's app reads it; NaN when unread.
     */
    private static float tilt(Device camera) {
        // Capacity one: offer keeps the first answer and drops any later one.
        BlockingQueue<String> read = new ArrayBlockingQueue<>(1);
        camera.get(DeviceData.VELOCITY_FEATURE, DeviceData.NAMESPACE_DEVICE, new DeviceStateListener() {
            @Override
            public void onDeviceState(String jid, String node, String namespace, DeviceData data, Date date) {
                // A missing attribute becomes the text "null", which parseFloat rejects, giving
                // NaN.
                read.offer(String.valueOf(data.getAttributes().get(DeviceData.KEY_FEATURE_VELOCITY_Y)));
            }

            @Override
            public void onDeviceError(String jid, String node, String namespace, List<Error> error, Date date) {
                // The error text also fails to parse, so an error reads as NaN.
                read.offer("error " + error);
            }
        });
        try {
            // No answer in 10 s makes poll return null and parseFloat throw NullPointerException;
            // NaN then fails both > 0 and == 0, so callers keep waiting.
            return Float.parseFloat(read.poll(10, TimeUnit.SECONDS));
        } catch (InterruptedException | NullPointerException | NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * The autostart of a bundle, as the server tells it.
     */
    private static Boolean autostart(int bundle) {
        // Capacity one holds the single answer expected.
        BlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
        RESTClient.getInstance().getBundleDetails((short) bundle, new RESTClient.BundleDetailsReceiver() {
            @Override
            public void onBundleDetails(Bundle details) {
                // A bundle without an autostart property reads as false.
                Bundle.BundleProperty property = details.getProperties().get(Bundle.PropertyType.AUTOSTART);
                answer.add(property != null && property.isBundleAutoStart());
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        try {
            // null also comes back when the server gives no answer within 5 s.
            return answer.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * The host's H.264 decoder, which counts the frames it is given.
     */
    private static AtomicInteger countDecodedFrames() {
        AtomicInteger decoded = new AtomicInteger();
        // The callback runs for each buffer the decoder processes, so the count is of buffers
        // passed through it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> decoded.incrementAndGet()));
        return decoded;
    }

    /**
     * The camera's video opened from its card's full screen button, once the host has made its picture's surface.
     */
    private static MonitoringView openFullScreen(Home home) throws InterruptedException {
        DeviceCardsTest.card(home, CAMERA).findViewById(R.id.card_item_camera_full_screen_button).performClick();
        // Runs the fragment transaction so the video fragment is current.
        ShadowLooper.idleMainLooper();
        MonitoringView monitoring = ((VideoFragment) FragmentStateManager.getInstance().getCurrentFragment())
                .getMonitoringView();
        CameraPreview preview = preview(monitoring);
        // The render view appears asynchronously, so its surface is created only once it exists.
        assertTrue(Host.runUntil(() -> preview.getRenderView() != null, 20000));
        surfaceCreated(preview);
        return monitoring;
    }

    /**
     * The host creates the surface of the preview's render view.
     */
    private static void surfaceCreated(CameraPreview preview) {
        SurfaceView surface = preview.getRenderView();
        // The callbacks are those the app registered on the fake holder; each is told its surface
        // exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /**
     * A down, then an up 50 ms later at the same x, half way down the view.
     */
    private static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /**
     * Depth-first search in child order; returns the first CameraPreview found, or null when there
     * is none.
     */
    private static CameraPreview preview(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CameraPreview found = preview(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
