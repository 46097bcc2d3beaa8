/*
 * Coordinates live video and audio from remote cameras and microphones reached over the XMPP
 * transport, and feeds them to shared players. For video, registerVideo attaches a surface
 * callback to a CameraPreview or MonitoringView. Once the surface exists and the transport is
 * connected, startReceivingVideo starts a Camera, reads the codec from the binary parameters,
 * builds a VideoReceiver on the shared VideoPlayer and Synchronizer, and records a VideoStreamInfo
 * under the endpoint id. Audio takes the same path through Microphone and AudioReceiver into one
 * AudioPlayer. Both stream maps are locked on themselves: onStop stops streams but keeps their
 * records, and onStart restarts each record and removes it. Seeks go to every camera and then to
 * the synchronizer, whose progress callbacks update the monitoring view.
 */
package com.pelvalin.mediautils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelvalin.device.DeviceSetResult;
import com.pelvalin.logger.Log;
import com.pelvalin.media.AudioPlayer;
import com.pelvalin.media.Synchronizer;
import com.pelvalin.media.VideoDecoder;
import com.pelvalin.media.VideoPlayer;
import com.pelvalin.monitoring.Camera;
import com.pelvalin.monitoring.Microphone;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.binary.BinaryData;
import com.pelvalin.protocol.binary.BinaryParameter;
import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.NativeTransport;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.monitoring.CameraData;
import com.pelvalin.protocol.monitoring.MicrophoneData;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.view.CameraPreview;
import com.pelvalin.view.MonitoringView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaCenter {
    static final String LOG_TAG = MediaCenter.class.getName();
    /**
     * The hashCode of this string is used as a view tag key. A preview tagged with Boolean true
     * under that key gets its render view placed on top in z-order.
     */
    public static final String DIALOG_FLAG_KEY = "is_dialog";

    /**
     * Name of the binary parameter that carries the codec name, read from both camera and
     * microphone start responses.
     */
    private static final String KEY_CODEC_VIDEO = "codec";
    /**
     * Given as a Timestamp when starting both camera and microphone reception. Seeks and resumes
     * pass numeric times instead.
     */
    private static final String KEY_VIDEO_LIVE = "live";
    /**
     * Keys and values of the PTZ commands sent to a camera's control node: a velocity command with
     * x/y attributes, and a zoom command with an action of in, out or stop.
     */
    private static final String KEY_VELOCITY_PTZ = "velocity";
    private static final String KEY_VELOCITY_X_PTZ = "x";
    private static final String KEY_VELOCITY_Y_PTZ = "y";
    private static final String KEY_ZOOM_PTZ = "zoom";
    private static final String KEY_ZOOM_IN_PTZ = "in";
    private static final String KEY_ZOOM_OUT_PTZ = "out";
    private static final String KEY_ZOOM_STOP_PTZ = "stop";
    private static final String KEY_ACTION_PTZ = "action";
    /**
     * Set only when registerVideo receives a MonitoringView and null otherwise. Progress and
     * replay updates are skipped while it is null.
     */
    MonitoringView monitoringView;
    /**
     * Last playback position reported by the synchronizer. onPlay drops playing updates below it,
     * and onSeek moves it.
     */
    long lastProgress;

    public MonitoringView getMonitoringView() {
        return monitoringView;
    }

    /**
     * Returns null for unknown names, which startReceivingAudio reports as CODEC_NOT_FOUND.
     * Callers check for a null name first, since a switch on a null String throws
     * NullPointerException.
     */
    public static class AudioCodecMatcher { //maps a codec name to an audio player codec type
        static AudioPlayer.CodecType match(String codec) {
            switch (codec) {
                case "pcm16":
                    return AudioPlayer.CodecType.PCM16;
                case "amr-wb":
                    return AudioPlayer.CodecType.AMR_WB;
                case "pcmu":
                    return AudioPlayer.CodecType.PCMU;
                case "pcma":
                    return AudioPlayer.CodecType.PCMA;
                default:
                    // TODO: Use exceptions
                    return null;
            }
        }
    }

    /**
     * Same contract as the audio matcher: an unknown name gives null, which startReceivingVideo
     * reports as CODEC_NOT_FOUND, and the name must not be null.
     */
    public static class VideoCodecMatcher {
        static VideoDecoder.CodecType match(String codec) {
            //maps a codec name to a video decoder codec type
            switch (codec) {
                case "mpeg4":
                    return VideoDecoder.CodecType.MPEG4;

                case "vp8":
                    return VideoDecoder.CodecType.VP8;

                case "h264":
                    return VideoDecoder.CodecType.H264;

                default:
                    // TODO: Use exceptions
                    return null;
            }
        }
    }

    /**
     * Everything needed to stop one video stream or start it again: the preview it draws into, the
     * camera it came from (jid and quality), its receiver and the caller's listener.
     */
    class VideoStreamInfo {
        public CameraPreview view;
        public Camera camera;
        public VideoReceiver receiver;
        public ResultListener result;

        /**
         * The constructor overrides this to false, so a new record counts as not playing until
         * startReceivingVideo sets it true. stopReceivingVideo uses the flag so each stream is
         * stopped only once.
         */
        public boolean playing = true;

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean val) {
            playing = val;
        }

        public VideoStreamInfo(
                CameraPreview view,
                Camera camera,
                VideoReceiver receiver,
                ResultListener result) {
            this.view = view;
            this.camera = camera;
            this.receiver = receiver;
            this.result = result;

            playing = false;
        }
    }

    /**
     * Holds the microphone and receiver so both can be stopped, plus the listener so onStart can
     * restart the stream with the same caller.
     */
    private class AudioStreamInfo {
        public Microphone microphone;
        public AudioReceiver receiver;
        public ResultListener result;

        public AudioStreamInfo(Microphone microphone,
                               AudioReceiver receiver,
                               ResultListener result) {
            this.microphone = microphone;
            this.receiver = receiver;
            this.result = result;
        }
    }

    /**
     * Active audio streams keyed by endpoint id. Every access locks on the map itself.
     */
    private final Map<String, AudioStreamInfo> audioStreams = new HashMap<>();
    /**
     * Active and stopped-but-restartable video streams keyed by endpoint id. Access is guarded by
     * locking on the map.
     */
    final Map<String, VideoStreamInfo> videoStreams = new HashMap<>();
    /**
     * Maps each camera jid to the preview its next start should draw into, with weak keys.
     * onStopVideo sets it to null, which start callbacks read as "video stopped", and
     * startReceivingVideo recreates it.
     */
    Map<String, CameraPreview> startedCameras = new WeakHashMap<>();

    /**
     * One map reused by every PTZ command and cleared before each is built.
     */
    private Map<String, String> attributesPTZ = new HashMap<>();

    /**
     * A single player shared by every audio receiver; onStopAudio resets it.
     */
    private AudioPlayer audioPlayer = new AudioPlayer(8000);
    private MediaReceiver.Listener audioReceiverListener = new MediaReceiver.Listener() {
        @Override
        public void onPause(MediaReceiver mediaReceiver, String id) {
            // TODO: Implement pause audio
        }

        @Override
        public void onResume(MediaReceiver mediaReceiver, String id, long timestamp) {
            // TODO: Implement resume audio
        }

        @Override
        public void onSeek(MediaReceiver mediaReceiver, String id, long seek) {
            // TODO: Implement seek audio
        }

        @Override
        public void onError(MediaReceiver mediaReceiver, String id, Exception e) {
            // TODO: Implement error audio
        }
    };

    /**
     * Turns synchronizer progress into the progress time shown on the monitoring view.
     */
    private Synchronizer.StateListener synchronizerListener = new Synchronizer.StateListener() {
        @Override
        public void onPlayback() {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onPlay(boolean isPlay, long duration) {
            // Paused updates always pass, but a playing update that goes backwards is dropped. For
            // example, with lastProgress 5000, a playing update of 4800 is ignored.
            if ((monitoringView == null) || (isPlay && (duration < lastProgress))) {
                return;
            }

            lastProgress = duration;

            // Throttles UI updates to moves of more than 300 since the last shown value. From
            // lastShown 1000, an update of 1200 is not shown, while 1400 is shown and becomes
            // lastShown.
            final long PROGRESS_DIFF_TO_SHOW = 300;
            if (Math.abs(lastShown - duration) > PROGRESS_DIFF_TO_SHOW) {
                lastShown = duration;
                // post runs the update on the view's UI thread, where Android requires views to be
                // changed.
                monitoringView.post(() -> monitoringView.setProgressTime(duration));
            }
        }

        @Override
        public void onSeek(long seekTime) {
            // Long.MAX_VALUE is never stored: as lastProgress it would make every later playing
            // update look backwards, so all of them would be dropped.
            if (seekTime < Long.MAX_VALUE)
                lastProgress = seekTime;
        }

        // Starts at 0, so the first update is shown only once it is more than 300 away from zero.
        private long lastShown;

    };

    /**
     * One synchronizer shared by all audio and video receivers. Its state callbacks go to
     * synchronizerListener.
     */
    private Synchronizer synchronizer = new Synchronizer(synchronizerListener);

    private ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * The video player runs its work on this cached pool, which grows as needed.
     */
    private VideoPlayer videoPlayer = new VideoPlayer(threadPool);

    /**
     * Forgets every stream record without stopping any receiver, camera or microphone.
     */
    public void onClear() {
        synchronized (videoStreams) {
            videoStreams.clear();
        }
        synchronized (audioStreams) {
            audioStreams.clear();
        }
    }

    /**
     * Restarts each saved video stream with its view, jid and whether its camera quality was HIGH,
     * then drops the old record. New records appear later from the camera start callback, under
     * the endpoint id the camera returns. The iterator's own remove is used so the loop does not
     * throw ConcurrentModificationException.
     */
    public void onStart() {
        synchronized (videoStreams) {
            Iterator<Map.Entry<String, VideoStreamInfo>> iterator = videoStreams.entrySet().iterator();
            while (iterator.hasNext()) {
                VideoStreamInfo stream = iterator.next().getValue();
                registerVideo(stream.view, stream.camera.getJid(), stream.camera.getQuality() == CameraData.Quality.HIGH, stream.result);
                iterator.remove();
            }
        }

        // Audio is restarted the same way from each saved microphone jid and listener. The new
        // record is added only when the microphone start succeeds.
        synchronized (audioStreams) {
            Iterator<Map.Entry<String, AudioStreamInfo>> iterator = audioStreams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AudioStreamInfo> next = iterator.next();
                AudioStreamInfo stream = next.getValue();
                startReceivingAudio(stream.microphone.getJid(), stream.result);
                iterator.remove();
            }
        }
    }

    /**
     * Stops video first and then audio. Records stay in the maps so onStart can restart them.
     */
    public void onStop() {
        onStopVideo();
        onStopAudio();
    }

    /**
     * Stops each audio receiver and microphone but keeps the records, then resets the shared
     * player.
     */
    public synchronized void onStopAudio() {
        synchronized (audioStreams) {
            for (AudioStreamInfo stream : audioStreams.values()) {
                stopReceivingAudio(stream);
            }
        }
        audioPlayer.reset();
    }

    /**
     * Unregisters each stream, which destroys its render view and stops it, and then resets the
     * shared video player. Nulling startedCameras makes pending camera starts stop their camera
     * instead of attaching, and makes start errors go straight to the listener without retrying.
     */
    public void onStopVideo() {
        synchronized (videoStreams) {
            for (VideoStreamInfo stream : videoStreams.values()) {
                unregisterVideo(stream);
            }
        }
        videoPlayer.reset();
        startedCameras = null;
    }

    /**
     * Restarts the stream recorded under this endpoint id and drops the old record. An unknown id
     * does nothing.
     */
    public void registerVideo(String eid) {
        synchronized (videoStreams) {
            VideoStreamInfo stream = videoStreams.get(eid);
            if (stream != null) {
                registerVideo(stream.view, stream.camera.getJid(), stream.camera.getQuality() == CameraData.Quality.HIGH, stream.result);
                removeVideo(eid);
            }
        }
    }

    /**
     * Same as the id version, but takes the record itself. removeVideo(stream) then removes it by
     * value, and VideoStreamInfo does not override equals, so the match is by identity.
     */
    public void registerVideo(final VideoStreamInfo stream) {
        synchronized (videoStreams) {
            if (stream != null) {
                registerVideo(stream.view, stream.camera.getJid(), stream.camera.getQuality() == CameraData.Quality.HIGH, stream.result);
                removeVideo(stream);
            }
        }
    }

    /**
     * Defaults strictQuality to false, so a quality the camera lacks may fall back to the other
     * one.
     */
    public void registerVideo(final View view,
                              final String jid,
                              final boolean startWithHighQuality,
                              final ResultListener result) {
        registerVideo(view, jid, startWithHighQuality, false, result);
    }

    /**
     * Wires a view for video: a MonitoringView gets a child preview and seek handling, while a
     * CameraPreview gets a render view on its next layout. Reception starts only when that surface
     * is created. Any other view type throws IllegalArgumentException.
     */
    public synchronized void registerVideo(final View view,
                                           final String jid,
                                           final boolean startWithHighQuality,
                                           final boolean strictQuality,
                                           final ResultListener result)
            throws IllegalArgumentException {
        final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d(LOG_TAG, "surfaceCreated holder: " + surfaceHolder);
                // While the transport is disconnected nothing starts; a later surface creation
                // tries again.
                if (XMPPTransport.getInstance().get().isConnected()) {
                    // A String tag on the registered view is taken as the endpoint id of an
                    // earlier stream. That record is dropped, without being stopped, before the
                    // new stream starts.
                    String prevEid = (String) view.getTag();
                    if (prevEid != null) {
                        removeVideo(prevEid);
                    }
                    try {
                        startReceivingVideo(view, jid, startWithHighQuality, strictQuality, result);
                    } catch (IllegalArgumentException e) {
                        // The only exception caught is the one thrown for an unsupported view
                        // type, and it is reported as ENDPOINT_FAILED.
                        result.onError(Error.ENDPOINT_FAILED);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.d(LOG_TAG, "surface changed holder: " + surfaceHolder);

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // For a MonitoringView, the eid tag sits on the child preview created under the
                // view's id, not on the view itself.
                View preview = view instanceof MonitoringView
                        ? ((MonitoringView) view).getPreview(String.valueOf(view.getId())) : view;
                String eid = (String) preview.getTag();
                Log.d(LOG_TAG, "surfaceDestroyed: " + eid);

                // The stream is stopped but its record is kept, so it can be registered again
                // later.
                if (eid != null) {
                    synchronized (videoStreams) {
                        VideoStreamInfo stream = videoStreams.get(eid);
                        stopReceivingVideo(stream);
                    }
                }
            }
        };

        final CameraPreview cameraPreview;
        if (view instanceof MonitoringView) {
            // Stored in the field so progress updates, replay and relative seeks can reach this
            // view later.
            monitoringView = (MonitoringView) view;
            cameraPreview = monitoringView.createCameraPreview(monitoringView.getContext(),
                    String.valueOf(view.getId()),
                    surfaceHolderCallback);

            monitoringView.setActionListener(new MonitoringView.ActionListener() {
                @Override
                public void seekTo(MonitoringView monitoringView, long time) {
                    // Asks the cameras to seek and shows the target at once, without waiting for
                    // their replies.
                    MediaCenter.this.seekTo(time);
                    monitoringView.setProgressTime(time);
                }

                @Override
                public void seekWith(MonitoringView monitoringView, long time) {
                    // MediaCenter.seekWith runs before the display changes, so it reads the old
                    // progress. For example, progress 5000 with offset 2000 requests 7000, and the
                    // view then shows 7000.
                    MediaCenter.this.seekWith(time);
                    monitoringView.setProgressTime(monitoringView.getProgressTime() + time);
                }

                @Override
                public void configurationChanged(MonitoringView monitoringView,
                                                 CameraPreview preview,
                                                 String configuration,
                                                 boolean action) {
                    // TODO: Implement configuration changed
                }
            });
        } else if (view instanceof CameraPreview) {
            // A plain preview gets its render view created on the first global layout after
            // registration.
            cameraPreview = (CameraPreview) view;

            cameraPreview.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // The listener removes itself first, so it runs once per
                                // registration.
                                cameraPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                try {
                                    // Any existing render view is destroyed, so the new one
                                    // reports to this registration's surface callback.
                                    if (cameraPreview.hasRenderView()) {
                                        cameraPreview.destroyRenderView();
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Register video failed to destroy render view " + e);
                                }

                                cameraPreview.createRenderView(surfaceHolderCallback);

                                Object dialogFlag = cameraPreview.getTag(DIALOG_FLAG_KEY.hashCode());
                                // Previews shown in a dialog put their surface on top, so it is
                                // drawn above the dialog window.
                                if (dialogFlag != null && (Boolean) dialogFlag) {
                                    cameraPreview.getRenderView().setZOrderOnTop(true);
                                }

                            } catch (Exception e) {
                                // On failure it waits 100 ms on the layout thread and registers
                                // again. That adds a fresh listener, so the next layout retries.
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }

                                registerVideo(cameraPreview, jid, startWithHighQuality, strictQuality, result);
                                Log.e(LOG_TAG, "Failed to create render view " + e);
                            }
                        }
                    });

            // Request a layout so the global layout listener above runs
            cameraPreview.post(() -> cameraPreview.requestLayout());

            // Uses a MonitoringView remembered from an earlier registration, if there is one.
            if (monitoringView != null) {
                monitoringView.post(() -> monitoringView.setLive(true));
            }

        } else {
            throw new IllegalArgumentException();
        }

        // The quality, velocity and zoom handlers find their stream through the preview's tag,
        // which startReceivingVideo sets to the endpoint id. Without a matching record they do
        // nothing.
        cameraPreview.setActionListener(new CameraPreview.ActionListener() {
            @Override
            public void onQuality(CameraPreview cameraPreview, boolean qualityHigh) {
                VideoStreamInfo stream = videoStreams.get(String.valueOf(cameraPreview.getTag()));

                if (stream == null) {
                    return;
                }
                // Stops the current stream and registers the same view again with the requested
                // quality. Strict is false, so a quality the camera lacks falls back.
                stopReceivingVideo(stream);
                registerVideo(stream.view, stream.camera.getJid(), qualityHigh, false, stream.result);
            }

            @Override
            public void onVelocity(CameraPreview cameraPreview, float x, float y) {
                VideoStreamInfo stream = videoStreams.get(String.valueOf(cameraPreview.getTag()));
                if (stream == null) {
                    return;
                }

                attributesPTZ.clear();
                // doEvent gates velocity commands. A zero velocity is still sent as the final stop
                // and then clears the flag. For example, (0.5, 0) is sent, (0, 0) is sent and
                // clears the flag, and a following (0, 0) is skipped until doEvent is set again.
                if (CameraPreview.doEvent) {
                    if (x == 0 && y == 0) {
                        CameraPreview.doEvent = false;
                    }
                    attributesPTZ.put(KEY_VELOCITY_X_PTZ, String.valueOf(x));
                    attributesPTZ.put(KEY_VELOCITY_Y_PTZ, String.valueOf(y));
                    stream.camera.getControlNode().set(
                            KEY_VELOCITY_PTZ,
                            stream.camera.getControlNodeNamespace(),
                            null,
                            attributesPTZ, new DeviceSetResult() {
                                @Override
                                public void onSetSuccess() {

                                }

                                @Override
                                public void onSetError(Error error) {

                                }
                            });
                }
            }

            @Override
            public void onZoom(CameraPreview cameraPreview, CameraPreview.ZoomState state) {
                VideoStreamInfo stream = videoStreams.get(String.valueOf(cameraPreview.getTag()));
                if (stream == null) {
                    return;
                }

                attributesPTZ.clear();
                // The zoom state becomes the action attribute of the zoom command: in, out or
                // stop.
                switch (state) {
                    case IN:
                        attributesPTZ.put(KEY_ACTION_PTZ, KEY_ZOOM_IN_PTZ);
                        break;
                    case OUT:
                        attributesPTZ.put(KEY_ACTION_PTZ, KEY_ZOOM_OUT_PTZ);
                        break;
                    case STOP:
                        attributesPTZ.put(KEY_ACTION_PTZ, KEY_ZOOM_STOP_PTZ);
                        break;
                }
                stream.camera.getControlNode().set(
                        KEY_ZOOM_PTZ,
                        stream.camera.getControlNodeNamespace(),
                        null, attributesPTZ,
                        new DeviceSetResult() {
                            @Override
                            public void onSetSuccess() {

                            }

                            @Override
                            public void onSetError(Error error) {

                            }

                        });
            }

            @Override
            public void onPosition(CameraPreview cameraPreview, float x, float y) {

            }

            @Override
            public void onRelativePosition(CameraPreview cameraPreview, float x, float y) {

            }
        });
    }

    /**
     * Drops only the record; the receiver and microphone keep running.
     */
    public void removeAudio(String eid) {
        synchronized (audioStreams) {
            audioStreams.remove(eid);
        }
    }

    /**
     * Drops only the record; the receiver and camera keep running.
     */
    public void removeVideo(String eid) {
        synchronized (videoStreams) {
            videoStreams.remove(eid);
        }
    }

    /**
     * Removes the first entry holding this exact record, whatever its key.
     */
    public void removeVideo(VideoStreamInfo videoStreamInfo) {
        synchronized (videoStreams) {
            videoStreams.values().remove(videoStreamInfo);
        }
    }

    /**
     * Negative targets are refused. Each camera is asked to move to the absolute time, and each
     * successful reply also seeks the synchronizer, so with two streams it is told twice.
     */
    public void seekTo(long seekTime) {
        if (seekTime < 0) {
            Log.w(LOG_TAG, "seekTo: The seek time is too far in the past. Seek = " + seekTime);
            return;
        }
        for (VideoStreamInfo stream : videoStreams.values()) {
            Timestamp timestamp = new Timestamp(seekTime);
            stream.camera.modifyReceiving(timestamp, new Camera.CameraStartListener() {
                @Override
                public void onCameraStart(CameraData camera, BinaryData binary, EndpointData endpoint) {
                    Log.d(LOG_TAG, "Successful seek to " + timestamp);

                    synchronizer.seekTo(seekTime);
                }

                @Override
                public void onError(Error error) {
                    Log.e(LOG_TAG, "Failed to seek to " + timestamp);
                    // ENDPOINT_FAILED restarts the stream; any other error goes to the stream's
                    // listener.
                    videoErrorHandling(stream, error);
                }
            });
        }
    }

    /**
     * The target is the shown progress plus t. For example, progress 10000 and t = -3000 ask each
     * camera for 7000. It needs monitoringView to be set, which happens when a MonitoringView was
     * registered.
     */
    public void seekWith(long t) {
        for (VideoStreamInfo stream : videoStreams.values()) {
            Timestamp timestamp = new Timestamp(new Date(monitoringView.getProgressTime() + t).getTime());

            stream.camera.modifyReceiving(timestamp, new Camera.CameraStartListener() {
                @Override
                public void onCameraStart(CameraData camera, BinaryData binary, EndpointData endpoint) {
                    Log.d(LOG_TAG, "Successful seek with " + t + " to " + timestamp);

                    // The synchronizer gets the relative offset, not the absolute target.
                    synchronizer.seekWith(t);
                }

                @Override
                public void onError(Error error) {
                    Log.e(LOG_TAG, "Failed to seek with " + t + " to " + timestamp);

                    videoErrorHandling(stream, error);
                }
            });
        }
    }

    /**
     * Restarts audio from the saved record. Unlike registerVideo(eid), the old record is not
     * removed here; a new one is stored under the endpoint id of the new start.
     */
    public void startReceivingAudio(String eid) {
        synchronized (audioStreams) {
            AudioStreamInfo stream = audioStreams.get(eid);
            if (stream != null) {
                startReceivingAudio(stream.microphone.getJid(), stream.result);
            }
        }
    }

    /**
     * Starts a microphone on the current transport. When it starts, the codec is read, an
     * AudioReceiver is started on the endpoint's address, port and token, and only then is the
     * stream recorded and success reported. Every failure path stops the microphone before
     * reporting the error.
     */
    public void startReceivingAudio(String jid, final ResultListener result) {
        final Microphone microphone = new Microphone(XMPPTransport.getInstance().get(), jid, null);
        microphone.startReceiving(new Timestamp(KEY_VIDEO_LIVE), new Microphone.MicrophoneStartListener() {
            @Override
            public void onMicrophoneStart(MicrophoneData microphoneData,
                                          BinaryData binaryData,
                                          EndpointData endpointData) {
                String eid = endpointData.getId();

                NativeTransport nativeTransport = endpointData.getTransport().getNativeTransport();

                String codecString = null;
                // If several codec parameters are present, the last one wins.
                for (BinaryParameter parameter : binaryData.getParameters()) {
                    if (KEY_CODEC_VIDEO.equals(parameter.getName())) {
                        codecString = parameter.getValue();
                    }
                }

                if (codecString != null) {
                    AudioPlayer.CodecType codec = AudioCodecMatcher.match(codecString);

                    if (codec != null) {
                        AudioReceiver receiver = new AudioReceiver(audioPlayer,
                                                                   synchronizer,
                                                                   eid,
                                                                   nativeTransport.getAddress(),
                                                                   nativeTransport.getPort(),
                                                                   nativeTransport.getToken(),
                                                                   codec,
                                                                   audioReceiverListener);

                        try {
                            // A receiver that fails to start leaves no record and is reported as
                            // BAD_REQUEST.
                            receiver.start();
                        } catch (IOException e) {
                            stopMicrophone(microphone);
                            result.onError(Error.BAD_REQUEST);

                            return;
                        }

                        // The record is stored only after the receiver has started.
                        synchronized (audioStreams) {
                            AudioStreamInfo stream = new AudioStreamInfo(microphone,
                                                                         receiver,
                                                                         result);

                            audioStreams.put(eid, stream);
                        }

                        result.onSuccess(eid);

                    } else {
                        stopMicrophone(microphone);
                        result.onError(Error.CODEC_NOT_FOUND);
                    }
                } else {
                    stopMicrophone(microphone);
                    result.onError(Error.CODEC_NOT_FOUND);
                }
            }

            @Override
            public void onError(Error error) {
                result.onError(error);
            }

        });
    }

    /**
     * An unknown id gives null, which the record version ignores.
     */
    public void stopReceivingAudio(String eid) {
        synchronized (audioStreams) {
            stopReceivingAudio(audioStreams.get(eid));
        }
    }

    public void stopReceivingAudio(AudioStreamInfo stream) {
        if (stream == null) {
            return;
        }
        // Both stops share one try, so if receiver.stop throws, microphone.stopReceiving is
        // skipped and the error is only logged.
        try {
            stream.receiver.stop();
            stream.microphone.stopReceiving();
        } catch (Exception e) {
            Log.e(LOG_TAG, "The audio is not started yet");
        }
    }

    /**
     * The flag is cleared before stopping, so repeated calls on one stream do nothing. Each stop
     * has its own try, so the camera is stopped even if the receiver fails. The record stays in
     * the map for a later restart.
     */
    public synchronized void stopReceivingVideo(VideoStreamInfo stream) {
        synchronized (videoStreams) {
            if (stream != null && stream.isPlaying()) {
                stream.setPlaying(false);
                try {
                    stream.receiver.stop();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to stop video receiver");
                }
                try {
                    stream.camera.stopReceiving();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to stop camera");
                }
            }
        }

    }

    /**
     * An unknown id gives null, which is ignored.
     */
    public void unregisterVideo(String eid) {
        synchronized (videoStreams) {
            unregisterVideo(videoStreams.get(eid));
        }
    }

    /**
     * Destroys the render view first, then stops the stream. Failures to destroy are logged and do
     * not prevent the stop.
     */
    public synchronized void unregisterVideo(VideoStreamInfo stream) {
        if (stream == null) {
            return;
        }

        if (stream.view.hasRenderView()) {
            try {
                if (stream.view.hasRenderView()) {
                    stream.view.destroyRenderView();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to destroy render view " + ex.getMessage());
            }
        }

        stopReceivingVideo(stream);
    }

    /**
     * Builds a receiver on the shared player and synchronizer. Its listener turns receiver pause
     * and resume into camera pause and resume, and turns receiver errors into a restart of the
     * stream.
     */
    final VideoReceiver createVideoReceiver(CameraPreview cameraPreview,
                                            String eid, String address,
                                            int port, String token,
                                            VideoDecoder.CodecType codec,
                                            Camera camera) {
        return new VideoReceiver(cameraPreview,
                videoPlayer,
                synchronizer,
                eid,
                address,
                port,
                token,
                codec,
                new MediaReceiver.Listener() {
                    @Override
                    public void onPause(MediaReceiver mediaReceiver, String id) {
                        camera.pauseReceiving(new Camera.CameraStartListener() {
                            @Override
                            public void onCameraStart(CameraData cameraData, BinaryData binaryData, EndpointData endpointData) {
                                Log.d(LOG_TAG, "Video paused successfully");
                            }

                            @Override
                            public void onError(Error error) {
                                Log.e(LOG_TAG, "Failed to pause video");
                            }
                        });
                    }

                    @Override
                    public void onResume(MediaReceiver mediaReceiver, final String id, long timestamp) {
                        // Resumes the camera at the receiver's position. An ENDPOINT_FAILED reply
                        // restarts the stream found by id; a missing stream is ignored.
                        camera.resumeReceiving(new Timestamp(timestamp),
                                new Camera.CameraStartListener() {
                                    @Override
                                    public void onCameraStart(CameraData camera, BinaryData binary, EndpointData endpoint) {
                                        Log.d(LOG_TAG, "Video resumed successfully");
                                    }

                                    @Override
                                    public void onError(Error error) {
                                        Log.e(LOG_TAG, "Failed to resume video");
                                        videoErrorHandling(videoStreams.get(id), error);
                                    }
                                });
                    }

                    @Override
                    public void onSeek(MediaReceiver mediaReceiver, String id, long timestamp) {
                        // TODO: Implement seek video
                    }

                    @Override
                    public void onError(MediaReceiver mediaReceiver, final String id, Exception e) {
                        VideoStreamInfo stream = videoStreams.get(id);
                        if (stream != null) {
                            // The restart is posted to the main looper because it destroys and
                            // recreates views. registerVideo(id) then rebuilds from the record and
                            // removes the old entry.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                try {
                                    unregisterVideo(stream);
                                } catch (Exception e1) {
                                    Log.e(LOG_TAG, "createVideoReceiver onError unregisterVideo for eid:" + id);
                                }
                                try {
                                    registerVideo(id);
                                } catch (Exception e1) {
                                    Log.e(LOG_TAG, "createVideoReceiver onError registerVideo for eid:" + id);
                                }
                            });
                        }
                        // With no record, videoErrorHandling does nothing.
                        videoErrorHandling(stream, Error.ENDPOINT_FAILED);
                    }
                });
    }

    /**
     * Binds the jid to its preview and starts a camera at the requested quality. On success it
     * builds the receiver, records the stream and starts playback on the UI thread. On failure it
     * may retry: ITEM_NOT_FOUND flips the quality once when not strict, and ENDPOINT_FAILED
     * retries unchanged.
     */
    final void startReceivingVideo(final View view,
                                   final String jid,
                                   final boolean startWithHighQuality,
                                   final boolean strictQuality,
                                   final ResultListener result)
            throws IllegalArgumentException {
        Log.d(LOG_TAG, "startReceiving video called ");
        final CameraPreview cameraPreview;
        if (view instanceof MonitoringView) {
            cameraPreview = ((MonitoringView) view).getPreview(String.valueOf(view.getId()));
        } else if (view instanceof CameraPreview) {
            cameraPreview = (CameraPreview) view;
        } else {
            throw new IllegalArgumentException();
        }
        // The map is recreated here after onStopVideo has nulled it.
        if (startedCameras == null) {
            startedCameras = new WeakHashMap<>();
        }
        startedCameras.put(jid, cameraPreview);

        // The pending camera callbacks hold the caller's listener only weakly.
        final WeakReference<ResultListener> resultReference = new WeakReference<>(result);

        final Camera camera = new Camera(
                XMPPTransport.getInstance().get(),
                jid,
                startWithHighQuality ? CameraData.Quality.HIGH : CameraData.Quality.LOW,
                null);
        camera.startReceiving(new Timestamp(KEY_VIDEO_LIVE), new Camera.CameraStartListener() {
            @Override
            public void onCameraStart(CameraData cameraData, BinaryData binaryData, EndpointData endpoint) {
                // A null map means video was stopped while the camera was starting, so the camera
                // is stopped and nothing is attached.
                if (startedCameras == null) {
                    stopCamera(camera);
                    return;
                }
                // The preview is looked up by jid again, so a later registration for the same jid
                // has its preview used.
                CameraPreview cameraPreview = startedCameras.get(jid);

                String eid = endpoint.getId();
                NativeTransport nativeTransport = endpoint.getTransport().getNativeTransport();

                String codecString = null;
                for (BinaryParameter parameter : binaryData.getParameters()) {
                    if (KEY_CODEC_VIDEO.equals(parameter.getName())) {
                        codecString = parameter.getValue();
                    }
                }

                final VideoDecoder.CodecType codec;
                if (codecString != null) {
                    codec = VideoCodecMatcher.match(codecString);
                } else {
                    codec = null;
                }

                if (codec != null) {
                    final VideoReceiver videoReceiver = createVideoReceiver(
                            cameraPreview,
                            eid,
                            nativeTransport.getAddress(),
                            nativeTransport.getPort(),
                            nativeTransport.getToken(),
                            codec,
                            camera);

                    // The start runs on the preview's UI thread. If the render view is gone by
                    // then, receiver and camera are stopped and the whole start is repeated. PTZ
                    // controls are enabled, hidden, only for cameras with a control node, and the
                    // quality indicator is set only after a successful start.
                    cameraPreview.post(() -> {
                        try {
                            if (cameraPreview.hasRenderView()) {
                                videoReceiver.start();
                                if (camera.getControlNode() != null) {
                                    cameraPreview.setPTZEnabled(true);
                                    cameraPreview.setPTZVisible(false);
                                }
                            } else {
                                videoReceiver.stop();
                                stopCamera(camera);
                                startReceivingVideo(cameraPreview, jid, startWithHighQuality, strictQuality, resultReference.get());
                            }
                        } catch (Exception e) {
                            resultReference.get().onError(Error.BAD_REQUEST);
                            return;
                        }
                        cameraPreview.setQuality(startWithHighQuality);
                    });

                    // The record is stored at once as playing, before the posted start runs, so
                    // the lookups by tag below find it.
                    synchronized (videoStreams) {
                        VideoStreamInfo stream = new VideoStreamInfo(cameraPreview, camera, videoReceiver, resultReference.get());
                        stream.setPlaying(true);
                        videoStreams.put(eid, stream);
                    }

                    // The endpoint id tag is how the action listener and surfaceDestroyed find
                    // this stream.
                    cameraPreview.setTag(eid);

                    // Replay is enabled only for streams flagged as saved, and only when
                    // write-storage permission is granted.
                    if (monitoringView != null && binaryData.isSave()) {
                        monitoringView.post(() -> {
                            if (ContextCompat.checkSelfPermission(monitoringView.getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                monitoringView.enableReplay();
                            }
                        });
                    }

                    resultReference.get().onSuccess(eid);
                } else {
                    resultReference.get().onError(Error.CODEC_NOT_FOUND);
                }
            }

            @Override
            public void onError(Error error) {
                // With video stopped the error is only reported. Example: a non-strict HIGH
                // request that gets ITEM_NOT_FOUND retries as LOW with strict true, and a second
                // ITEM_NOT_FOUND is then reported. ENDPOINT_FAILED retries with the same settings
                // each time it occurs.
                if (startedCameras == null) {
                    resultReference.get().onError(error);
                } else if (!strictQuality && error == Error.ITEM_NOT_FOUND) {
                    startReceivingVideo(startedCameras.get(jid), jid, !startWithHighQuality, true, resultReference.get());
                } else if (error == Error.ENDPOINT_FAILED) {
                    startReceivingVideo(startedCameras.get(jid), jid, startWithHighQuality, strictQuality, resultReference.get());
                } else {
                    resultReference.get().onError(error);
                }

            }
        });
    }

    /**
     * ENDPOINT_FAILED stops the stream and rebuilds it from its record, which removes the record;
     * a new one comes from the next camera start. Other errors go to the stream's listener. A null
     * stream is ignored.
     */
    final void videoErrorHandling(VideoStreamInfo stream, Error error) {
        if (stream != null) {
            if (error == Error.ENDPOINT_FAILED) {
                synchronized (this) {
                    synchronized (videoStreams) {
                        unregisterVideo(stream);
                        registerVideo(stream);
                    }
                }
            } else {
                stream.result.onError(error);
            }
        }
    }

    /**
     * Stop failures are logged, not thrown, so callers can still report their own error.
     */
    private static void stopCamera(Camera camera) {
        try {
            camera.stopReceiving();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to stop camera");
        }
    }

    private static void stopMicrophone(Microphone microphone) {
        try {
            microphone.stopReceiving();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to stop microphone");
        }
    }

    /**
     * onSuccess receives the endpoint id, the key under which the stream is recorded.
     */
    public interface ResultListener {
        void onSuccess(String eid);

        void onError(Error error);
    }
}
