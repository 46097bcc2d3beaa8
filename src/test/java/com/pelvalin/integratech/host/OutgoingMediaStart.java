package com.pelvalin.integratech.host;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvalin.binary.Binary;
import com.pelvalin.binary.Endpoint;
import com.pelvalin.integratech.AppTest;
import com.pelvalin.media.AudioEncoder;
import com.pelvalin.media.VideoCapture;
import com.pelvalin.mediautils.AudioStreamer;
import com.pelvalin.mediautils.VideoStreamer;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.binary.BinaryData;
import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.NativeTransport;
import com.pelvalin.protocol.error.Error;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * Sending this device's microphone and camera to a remote endpoint, as a caller of the app's library code does: the
 * user signs in (HomeStart), asks the Media stand-in for an inbound endpoint of one of the user's binaries, and
 * streams to it for two seconds through AudioStreamer or VideoStreamer. The device's part: a microphone that gives a
 * 440 Hz tone (Robolectric's AudioRecord), a front camera that gives frames (Robolectric's legacy Camera) and an
 * encoder that deflates what it is given (Robolectric's configurable MediaCodec). The stand-ins must run
 * (stubs/start.sh). Run them with {@code mvn test -Dtest=OutgoingMediaStart#audio} and {@code #video}; each prints
 * what its StateListener heard and what the stand-in received, and fails when the stand-in received no frame.
 */
public class OutgoingMediaStart extends AppTest {

    private static final String USER = "anna@home.test";
    private static final String COMPONENT = "hermess.home.test";
    private static final int SAMPLE_RATE = 16000;
    /**
     * The camera's frames are at most VGA.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void audio() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                ByteBuffer pcm = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++, sample++) {
                    pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE)));
                }
                // A microphone gives its samples as they come.
                sleep(size / 2 * 1000L / SAMPLE_RATE);
                return size;
            }
        });
        ShadowMediaCodec.addEncoder(AudioEncoder.Type.AMR_WB.toString(),
                new ShadowMediaCodec.CodecConfig(4096, 4096, OutgoingMediaStart::deflate));
        EndpointData endpoint = endpoint("-audio");
        NativeTransport transport = endpoint.getTransport().getNativeTransport();

        AudioStreamer streamer = new AudioStreamer();
        streamer.start(endpoint.getId(), transport.getAddress(), transport.getPort(), transport.getToken(),
                AudioEncoder.Type.AMR_WB, 20, new AudioStreamer.StateListener() {
                    @Override
                    public void onError(AudioStreamer.ErrorType type, String msg) {
                        heard.add("error " + type + " " + msg);
                    }

                    @Override
                    public void onStart() {
                        heard.add("start");
                    }

                    @Override
                    public void onStop() {
                        heard.add("stop");
                    }
                });
        if (Host.runUntil(() -> heard.contains("start"), 10000)) {
            sleep(2000);
            streamer.stop();
        }
        report(endpoint);
    }

    @Test
    public void video() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        String codec = "example.video.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(codec, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2,
                WIDTH * HEIGHT * 3 / 2, OutgoingMediaStart::deflate));
        EndpointData endpoint = endpoint("-low");
        NativeTransport transport = endpoint.getTransport().getNativeTransport();

        VideoStreamer streamer = new VideoStreamer(endpoint.getId(), transport.getAddress(), transport.getPort(),
                transport.getToken(), VideoCapture.CameraType.FRONT, VideoCapture.Quality.LOW, 1,
                new VideoStreamer.StateListener() {
                    @Override
                    public void onError(VideoStreamer.ErrorType type, String reason) {
                        heard.add("error " + type + " " + reason);
                    }

                    @Override
                    public void onStart() {
                        heard.add("start");
                    }

                    @Override
                    public void onStop() {
                        heard.add("stop");
                    }

                    @Override
                    public void onResolution(int width, int height) {
                        heard.add("resolution " + width + "x" + height);
                    }
                }) {
            @Override
            public int getDisplayRotation() {
                return 0;
            }
        };
        // The preview whose surface the streamer is told of; the host creates and destroys it.
        SurfaceView preview = new SurfaceView(RuntimeEnvironment.getApplication());
        preview.getHolder().addCallback(streamer);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        if (Host.runUntil(() -> heard.contains("start"), 10000)) {
            // The camera that the capture opened gives ten frames a second.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(streamer, "videoCapture"), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            for (int frame = 0; frame < 20; frame++) {
                byte[] nv21 = new byte[size.width * size.height * 3 / 2];
                Arrays.fill(nv21, 0, size.width * size.height, (byte) (frame * 12));
                Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
                Shadows.shadowOf(camera).invokePreviewCallback(nv21);
                sleep(100);
            }
        }
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        report(endpoint);
    }

    /**
     * Signs the user in and asks for an inbound endpoint of the user's binary with the given suffix.
     */
    private static EndpointData endpoint(String suffix) throws Exception {
        HomeStart.signIn(USER, "anna-pass");
        // The app logs in to XMPP once the server's views are in.
        Host.runUntil(() -> {
            try {
                return XMPPTransport.getInstance().get().getConnection().isAuthenticated();
            } catch (IllegalStateException notYet) {
                return false;
            }
        }, 20000);
        Binary binary = new Binary(XMPPTransport.getInstance().get().getConnection(), USER.split("@")[0] + suffix,
                COMPONENT, null);
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        binary.retrieve(new Binary.EventListener() {
            @Override
            public void onBinary(BinaryData data) {
                binary.createEndpoint(EndpointData.Direction.INBOUND, null, new Endpoint.EventListener() {
                    @Override
                    public void onEndpoint(EndpointData data) {
                        answer.add(data);
                    }

                    @Override
                    public void onError(Error error) {
                        answer.add(error);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                answer.add(error);
            }
        });
        Object endpoint = answer.poll(10, TimeUnit.SECONDS);
        if (!(endpoint instanceof EndpointData)) {
            throw new AssertionError("no endpoint: " + endpoint);
        }
        return (EndpointData) endpoint;
    }

    /**
     * Prints what the listener heard and the stand-in's line of the endpoint.
     */
    private void report(EndpointData endpoint) throws Exception {
        System.out.println("listener: " + heard);
        Host.runUntil(() -> received(endpoint) != null, 5000);
        String line = received(endpoint);
        System.out.println("stand-in: " + line);
        Host.stopServices();
        assertTrue(heard + " " + line, heard.contains("start") && line != null && !line.contains(" 0 frames"));
    }

    private static String received(EndpointData endpoint) {
        try {
            return Files.readAllLines(Paths.get("target/xmpp/component.out")).stream()
                    .filter(line -> line.contains(endpoint.getId())).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * The device's encoder: what it is given, deflated.
     */
    private static void deflate(ByteBuffer in, ByteBuffer out) {
        Deflater deflater = new Deflater();
        deflater.setInput(in);
        deflater.finish();
        deflater.deflate(out);
        deflater.end();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
