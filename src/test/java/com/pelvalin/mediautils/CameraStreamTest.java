package com.pelvalin.mediautils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.view.CameraPreview;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * A camera of the stand-in, watched through MediaCenter as a card's preview does.
 */
@Config(shadows = CameraStreamTest.SurfaceViewWithSurface.class)
public class CameraStreamTest extends AppTest {

    /**
     * The host's surface view: Robolectric's has no Surface to render to, a device's has.
     */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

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

    @Test
    public void cameraFramesReachTheVideoDecoder() throws Exception {
        // The device's H.264 decoder, as the host provides it: it counts what it is given.
        final AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> decoded.incrementAndGet()));
        XMPPTransport.getInstance().initializeConnection(xmppConfiguration("anna", "anna-xmpp-token"));
        ClientConnection connection = XMPPTransport.getInstance().get();
        connection.connect();
        connection.login("test");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CameraPreview preview = new CameraPreview(activity);
            activity.setContentView(preview);
            final Error[] failure = new Error[1];
            MediaCenter.ResultListener result = new MediaCenter.ResultListener() {
                @Override
                public void onSuccess(String eid) {
                }

                @Override
                public void onError(Error error) {
                    failure[0] = error;
                }
            };
            new MediaCenter().registerVideo(preview, "camera@hermess.home.test", false, result);
            preview.requestLayout();
            ShadowLooper.idleMainLooper();

            SurfaceView surface = preview.getRenderView();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (decoded.get() < 5 && failure[0] == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue("failed with " + failure[0] + ", decoded " + decoded.get(), decoded.get() >= 5);
        } finally {
            connection.disconnect();
        }
    }
}
