/*
 * Captures microphone audio, encodes it and sends it through an outbound transport endpoint.
 * start() only asks the Transport for an endpoint. onEndPoint then authenticates it, registers for
 * send completions, builds an encoder and a matching capture, and starts capturing; onAuth marks
 * the streamer STARTED. Each captured PCM frame first drains the encoder's output into a bounded
 * queue, which is sent one frame at a time. A frame is pushed either directly, when canSend shows
 * the endpoint is idle, or from onSend after the previous push finishes. cleanUp releases capture,
 * encoder and endpoint and returns to STOPPED. Failures reach the StateListener with an ErrorType.
 */
package com.pelvalin.mediautils;

import com.pelvalin.logger.Log;
import com.pelvalin.media.AudioCapture;
import com.pelvalin.media.AudioEncoder;
import com.pelvalin.nativetransport.EndPoint;
import com.pelvalin.nativetransport.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioStreamer implements AudioCapture.CaptureListener, Transport.Listener, EndPoint.SendListener,
    EndPoint.ReceiveListener {
    /**
     * STARTING lasts from start() until onAuth. stop() is accepted only in STARTED, and start()
     * only in STOPPED.
     */
    private enum State {
        STOPPED, STARTING, STARTED
    }

    public enum ErrorType {
        CAPTURE, ENCODER, NETWORK
    }

    public interface StateListener {
        void onError(ErrorType type, String msg);

        void onStart();

        void onStop();
    }

    private static final String LOG_TAG = "AudioStreamer";
    /**
     * Upper bound on queued encoded frames. When an added frame takes the queue past this bound,
     * the whole queue is discarded, not just the oldest frame.
     */
    private static final int OUT_LIST_SIZE = 10;
    private static final int PACKET_SIZE_IN_MILLIS = 20;

    private AudioCapture audioCapture;
    private AudioEncoder audioEncoder;
    private AudioEncoder.Type encoderType;
    /**
     * Guarded by its own lock rather than this object's, so capture and send callbacks do not
     * contend with start, stop and cleanUp.
     */
    private final List<AudioEncoder.EncodedFrame> outList
      = new ArrayList<>();
    private EndPoint outboundAudioEndPoint;
    private State state = State.STOPPED;
    private StateListener listener;
    private String token;
    /**
     * Set true by onSend only when the queue was empty, meaning the endpoint is idle. The capture
     * path consumes it to push the next frame directly. It starts false, so nothing is pushed
     * until the first onSend.
     */
    private boolean canSend;

    @Override
    public void onAuth(int nid) {
        // The state write is locked because start, stop and cleanUp read state under the same
        // monitor; the listener is called outside the lock.
        synchronized (this) {
            state = State.STARTED;
        }
        listener.onStart();
    }

    @Override
    public void onClose(EndPoint.CloseReason reason) {
        // Closes requested by this class through cleanUp arrive as BY_COMMAND and are ignored. Any
        // other reason tears down and reports a NETWORK error, and an IllegalStateException on
        // that path is swallowed.
        if (reason != EndPoint.CloseReason.BY_COMMAND) {
            Log.e(LOG_TAG, "Outbound audio endpoint disconnected on error");
            try {
                Log.e(LOG_TAG, "Stopping because of network error");
                cleanUp();
                listener.onError(ErrorType.NETWORK, "");
            } catch (IllegalStateException ise) {
                // ignore
            }
        }
    }

    @Override
    synchronized public void onEndPoint(EndPoint endPoint) {
        try {
            // Uses the token stored by start(), with this object as the auth listener, so a
            // successful authentication ends in onAuth.
            endPoint.authenticate(
                token,
                this);
        } catch (IOException ioe) {
            // No encoder or capture exists yet, so closing the endpoint and resetting state is
            // enough and cleanUp is not needed.
            Transport.getInstance().close(endPoint);
            state = State.STOPPED;
            listener.onError(ErrorType.NETWORK, ioe.getMessage());
            return;
        }
        outboundAudioEndPoint = endPoint;
        // Registering as send listener makes onSend drive the outbound queue for this endpoint.
        outboundAudioEndPoint.addSendListener(this);
        // The encoder and capture are built with the same value: 16000 for AMR_WB and 8000 for
        // PCM16.
        if (encoderType == AudioEncoder.Type.AMR_WB) {
            audioEncoder
                = new AudioEncoder(
                    AudioEncoder.Type.AMR_WB,
                    16000);
        } else if (encoderType == AudioEncoder.Type.PCM16) {
            audioEncoder
                = new AudioEncoder(
                    AudioEncoder.Type.PCM16,
                    8000);
        }
        if (audioEncoder.initialize()) {
            if (encoderType == AudioEncoder.Type.AMR_WB) {
                audioCapture
                    = new AudioCapture(
                        16000,
                        PACKET_SIZE_IN_MILLIS,
                        this);
            } else if (encoderType == AudioEncoder.Type.PCM16) {
                audioCapture
                    = new AudioCapture(
                        8000,
                        PACKET_SIZE_IN_MILLIS,
                        this);
            } else {
                cleanUp();
                listener.onError(ErrorType.CAPTURE, "");
                return;
            }
            try {
                // Capture is the last resource started; if it fails, cleanUp releases the encoder
                // and endpoint already set up and a CAPTURE error is reported.
                audioCapture.start();
            } catch (IllegalArgumentException iae) {
                cleanUp();
                listener.onError(ErrorType.CAPTURE, iae.getMessage());
            }
        } else {
            Log.e(LOG_TAG, "Failed to initialize audio encoder");
            cleanUp();
            listener.onError(ErrorType.ENCODER, "");
        }
    }

    @Override
    public void onError(Exception e) {
        // Called when the Transport could not supply an endpoint, so only the state needs
        // resetting.
        synchronized (this) {
            state = State.STOPPED;
        }
        listener.onError(ErrorType.NETWORK, "");
    }

    // AudioCapture.CaptureListener interface
    @Override
    public void onPCM16Frame(byte[] data, int offset, int length) {
        try {
            AudioEncoder.EncodedFrame frame;
            // Output from earlier input is drained before this frame is fed in. Example: with 10
            // frames queued, an 11th added frame empties the queue, and draining then continues
            // into the empty list.
            synchronized (outList) {
                while ((frame = audioEncoder.encodeOut(0)) != null) {
                    outList.add(frame);
                    if (outList.size() > OUT_LIST_SIZE) {
                        outList.clear();
                        Log.i(LOG_TAG, "Audio dropped from send buffer");
                    }
                }
                // A direct push is made only when onSend last found nothing to send. canSend is
                // cleared so that later frames wait for the next onSend.
                if (canSend && !outList.isEmpty()) {
                    canSend = false;
                    frame = outList.remove(0);
                    outboundAudioEndPoint.push(frame.array(), 0, frame.getSize());
                }
            }
            // The new PCM data is fed in after draining, outside the outList lock, so its encoded
            // frames are queued on a later capture callback.
            audioEncoder.encodeIn(
                data, offset, length, System.currentTimeMillis(), 10);
        } catch (Exception e) {
            listener.onError(ErrorType.ENCODER, e.getMessage());
            // cleanUp and onStop run on a new thread rather than the capture callback thread;
            // cleanUp is synchronized on this object and stops the capture that is calling back.
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        cleanUp();
                        listener.onStop();
                    }
                })
                .start();
        }
    }

    // EndPoint.ReceiveListener interface
    @Override
    public void onData(long timestamp, byte[] data, int offset, int length) {
    }

    // EndPoint.SendListener
    @Override
    public void onSend() {
        // Runs when the endpoint has finished a push. It sends the next queued frame, or sets
        // canSend when the queue is empty so the capture path can push directly.
        synchronized (outList) {
            canSend = false;
            if (!outList.isEmpty()) {
                AudioEncoder.EncodedFrame frame = outList.remove(0);
                outboundAudioEndPoint.push(frame.array(), 0, frame.getSize());
            } else {
                canSend = true;
            }
        }
    }

    // public interface
    synchronized public void start(
        String eid,
        String host,
        int port,
        String token,
        AudioEncoder.Type encoderType,
        int packetSize,
        StateListener listener)
        throws IllegalStateException, IOException, IllegalArgumentException {
        // start() is refused unless fully stopped, including while a previous start is still
        // waiting for its endpoint.
        if (state != State.STOPPED) {
            throw new IllegalStateException();
        }
        // Only listener, encoderType and token are checked here; host, port and eid are handed to
        // the Transport as given.
        if (listener == null
            || encoderType == null
            || token == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        this.encoderType = encoderType;
        this.token = token;
        // STARTING is set before the asynchronous open, so a second start() throws until
        // onEndPoint, onError or cleanUp resets the state.
        state = State.STARTING;
        Transport.getInstance().open(
            host,
            port,
            eid,
            0,
            EndPoint.Direction.OUTBOUND,
            this);
    }

    synchronized public void stop()
        throws IllegalStateException {
        // stop() throws IllegalStateException while still STARTING, because onAuth has not yet set
        // STARTED.
        if (state != State.STARTED) {
            throw new IllegalStateException();
        }
        cleanUp();
        listener.onStop();
    }

    /**
     * Each resource is released only if present and then nulled, so a second call, or a call after
     * a partial start, skips what is already gone. The state ends as STOPPED in every case.
     */
    synchronized private void cleanUp() {
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (audioEncoder != null) {
            audioEncoder.finalizeEncoder();
            audioEncoder = null;
        }
        if (outboundAudioEndPoint != null) {
            Transport.getInstance().close(outboundAudioEndPoint);
            outboundAudioEndPoint = null;
        }
        state = State.STOPPED;
    }
}
