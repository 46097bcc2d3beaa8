package com.pelvalin.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.widget.ImageView;

import com.pelvalin.logger.Log;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class works as facade for the API of the MediaCodec class.
 * It operates with JPEG frames and raw encoded video frames (e.g. H264) as well.
 * A BitmapPoster is used for posting a bitmap back to the ImageView for JPEG frames
 * An JpegDecoder is used to process JPEG frames asynchronously
 * */
public class VideoDecoder {
    public static class DecoderException extends Exception {
        private static final long serialVersionUID = 1L;

        public DecoderException(String s) {
            super(s);
        }
    }

    /**
     * toString gives the MIME type passed to createDecoderByType and createVideoFormat.
     */
    public enum CodecType {
        JPEG("jpeg"),
        H264("video/avc"),
        VP8("video/x-vnd.on2.vp8"),
        MPEG4("video/mp4v-es");

        private final String codecType;

        CodecType(String mimeType){
            this.codecType = mimeType;
        }

        @Override
        public String toString() {
            return this.codecType;
        }
    }

    public interface VideoDecoderCallback {
        /**
         * It is called when the decoder is initialized successfully
         * */
        void onInit(VideoDecoder sender, int videoWidth, int videoHeight);
        /**
         * It is called when the decoder throws an exception.
         * */
        void onError(VideoDecoder sender, Exception ex);
        /**
         * It is called when the decoder had been requested to stop and it has been stopped.
         * */
        void onStop(VideoDecoder sender);
    }

    private static final String LOG_TAG = "VideoDecoder";

    private static final int BITMAP_OUTPUT_BUFFER_SIZE = 4;
    private static final int DECODER_OP_TIMEOUT_SEC = 2;
    private static final byte MAX_DECODER_REINITIALIZE_NUMBER = 2;
    private static final int MAX_FAILED_TO_PUSH_TIME_MS = 10000;

    private final ReadyBitmap bitmapList[] = new ReadyBitmap[BITMAP_OUTPUT_BUFFER_SIZE];
    /**
     * Slot states, guarded by the bitmapList lock: -1 free, 0 claimed by decodeIn while a
     * JpegDecoder runs, 1 decoded, 2 handed out by requestReadyFrames. renderReadyFrame and flush
     * return slots to -1.
     */
    private final int bitmapListState[] = new int[BITMAP_OUTPUT_BUFFER_SIZE];

    private CodecType codecType;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private Handler handler;
    private ImageView imageView;
    private MediaCodec decoder;
    private VideoDecoderCallback callback;
    private Surface surface;
    private ExecutorService threadPool;
    private ByteBuffer[] decoderInputBuffers;
    /**
     * -1 until the first decodeIn, and Long.MAX_VALUE after a stall is detected.
     */
    private long lastPushTime = -1;
    private int videoWidth;
    private int videoHeight;
    private byte decoderRestartRetryNumber;
    /**
     * Incremented by flush under the bitmapList lock; a JpegDecoder started before a flush
     * leaves its slot untouched.
     */
    private int jpegFlushGeneration;

    /**
     * Constructor for a general codec type of frames
     *
     * @param codecType codec of the input frames
     * @param surface surface to render the decoded output frames there
     * @param callback the callback interface
     */
    public VideoDecoder(CodecType codecType,
                        Surface surface,
                        VideoDecoderCallback callback
                        ) throws IllegalArgumentException {

        // The surface constructor accepts only MediaCodec types; JPEG must use the ImageView
        // constructor.
        if (codecType == CodecType.JPEG || surface == null || callback == null) {
            throw new IllegalArgumentException();
        }

        this.codecType = codecType;
        this.surface = surface;
        this.callback = callback;
    }

    /**
     * Constructor for JPEG frames only. JPEG frames are decoded
     * asynchronously into an ImageView
     *
     * @param codecType codec of the input frames
     * @param imageView view to render the decoded output frames there
     * @param callback the callback interface
     * @param threadPool the thread pool used to decode input frames asynchronously
     * @param handler the handler for posting decoded output frames back to the ImageView
     */
    public VideoDecoder(CodecType codecType,
                        ImageView imageView,
                        VideoDecoderCallback callback,
                        ExecutorService threadPool,
                        Handler handler
    ) {
        // The ImageView constructor accepts JPEG only.
        if (codecType != CodecType.JPEG || imageView == null || callback == null || threadPool == null || handler == null) {
            throw new IllegalArgumentException();
        }

        this.codecType = codecType;
        this.imageView = imageView;
        this.threadPool = threadPool;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * This method decodes an encoded frame (.e.g. H264 or JPEG)
     * @param buffer the input buffer containing the frame
     * @param offset the offset the data begins in the buffer
     * @param sampleSize the size of the data in the buffer
     * @param width the width of the output frame
     * @param height the height of the output frame
     * @param isKey a flag indicating whether the frame is a key frame
     * @param timeout the waiting timeout in milliseconds for an input buffer to become
     *                available. This parameter is not used for JPEG frames.
     * @param presentationTime the absolute timestamp of the frame
     * @return returns true if the input frame was consumed or dropped.
     *         If the method call  returns true the caller should not attempt to
     *         feed the same buffer in again. But if the method returns false
     *         the buffer has to be fed again.
     */
    @SuppressLint("NewApi")
    public synchronized boolean decodeIn(
            byte[] buffer,
            int offset,
            int sampleSize,
            int width,
            int height,
            boolean isKey,
            int timeout,
            long presentationTime) {

        // The stall timer starts at the first call rather than at construction.
        if (this.lastPushTime < 0) {
            this.lastPushTime = System.currentTimeMillis();
        }

        // The stored resolution is 0 before initialization and after any decoder error, so these
        // cases also land here.
        if (this.videoWidth != width || this.videoHeight != height) {
            // Resolution has been changed.
            // We need a key frame to reinitialize the codec

            if (!isKey) {
                Log.d(LOG_TAG, "Frame dropped. A key frame is " +
                        "needed to initialize the codec.");
                // true tells the caller not to resend. Non-key frames are discarded until a key
                // frame arrives at the new resolution.
                return true;
            }

            // Stop the previously initialized decoder
            try {
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                    decoder = null;
                }
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "decodeIn: " + ex.getMessage());
            }

            // Cleared before initialize so that a failed initialization still counts as a
            // resolution change on the next call.
            this.videoWidth = 0;
            this.videoHeight = 0;
            // Initialize a new decoder
            try {
                initialize(width, height);
            }
            catch (VideoDecoder.DecoderException dex) {
                Log.e(LOG_TAG, dex.getMessage());
                // false makes the caller feed this key frame again, which retries initialization.
                return false;
            }
        }

        if (this.codecType != CodecType.JPEG && this.decoder == null) {
            this.callback.onError(this, new DecoderException("Decoder is not responding"));
            return false;
        }

        if (this.codecType == CodecType.JPEG) {
            int index = -1;
            synchronized (this.bitmapList) {
                for (int i = 0; i < BITMAP_OUTPUT_BUFFER_SIZE; ++i) {
                    if (this.bitmapListState[i] == -1) {
                        // The slot is claimed under the lock before the task is queued, so two
                        // calls cannot pick the same slot.
                        this.bitmapListState[i] = 0;
                        index = i;
                        break;
                    }
                }
            }

            // no bitmap buffer to be overwritten
            if (index < 0) {
                // All four slots are busy. false asks the caller to retry this frame later.
                return false;
            }

            JpegDecoder jpegDecoder = new JpegDecoder(buffer, offset, sampleSize, presentationTime, index);
            this.threadPool.execute(jpegDecoder);
            return true;
        }
        else {
            try {
                // The timeout is given in milliseconds, but MediaCodec expects microseconds, e.g.
                // 5 ms becomes 5000 µs. A value of 0 returns at once.
                int inputBufferId = decoder.dequeueInputBuffer(timeout * 1000);
                if (inputBufferId >= 0) {
                    // Up to API 19 the array cached by initialize is used; later releases use the
                    // per-index accessor.
                    ByteBuffer inputBuffer =
                            (Build.VERSION.SDK_INT <= 19
                                    ? decoderInputBuffers[inputBufferId]
                                    : decoder.getInputBuffer(inputBufferId));

                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(buffer, offset, sampleSize);
                    }

                    // The data was copied to the start of the buffer, so the offset passed is 0.
                    decoder.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTime, 0);
                    lastPushTime = System.currentTimeMillis();
                    return true;
                } else {
                    // Stall check: no input buffer has come free for more than 10000 ms since the
                    // last successful queue. Setting lastPushTime to Long.MAX_VALUE makes now
                    // minus lastPushTime negative, so this branch cannot fire again until a
                    // successful queue resets the time.
                    if (System.currentTimeMillis() - lastPushTime > MAX_FAILED_TO_PUSH_TIME_MS) {
                        lastPushTime = Long.MAX_VALUE;
                        // A restart needs a key frame, because the recursive call goes through the
                        // resolution-change branch, which drops non-key frames. The counter is
                        // never reset, so one instance restarts at most
                        // MAX_DECODER_REINITIALIZE_NUMBER (2) times.
                        if (MAX_DECODER_REINITIALIZE_NUMBER > decoderRestartRetryNumber && isKey) {
                            Log.e(LOG_TAG, "decodeIn: The deoder has been restarted:  " + decoderRestartRetryNumber);
                            // Zeroing the resolution makes the recursive decodeIn see a resolution
                            // change and build a new decoder.
                            videoHeight = 0;
                            videoWidth = 0;
                            decoderRestartRetryNumber++;
                            decoder.release();
                            return decodeIn(buffer, offset, sampleSize, width, height, isKey, timeout, presentationTime);
                        } else
                            callback.onError(this, new DecoderException("Decoder is not responding"));
                    }
                }
            } catch (IllegalStateException e) {
                // A codec error clears the decoder and the resolution, so the next key frame
                // rebuilds it.
                if (Build.VERSION.SDK_INT >= 21 && e instanceof MediaCodec.CodecException) {
                    this.videoWidth = 0;
                    this.videoHeight = 0;
                    this.decoder.release();
                    this.decoder = null;
                    this.callback.onError(this, e);
                }
                // Any other IllegalStateException leaves the decoder in place, and false tells the caller to
                // feed the same frame again.
                return false;
            }
            catch (Exception ex) {
                // Other failures clear the decoder and the resolution, so the next key frame
                // rebuilds it.
                this.videoWidth = 0;
                this.videoHeight = 0;
                this.decoder = null;
                this.callback.onError(this, ex);
            }
        }

        return false;
    }

    /**
     * Releases a decoded frame obtained for using through the method requestReadyFrames
     * without rendering it to the surface
     * @param readyFrameId the index of the ready frame to be released
     */
    public synchronized void dropReadyFrame(int readyFrameId)
            throws IllegalStateException, DecoderException {

        if (this.decoder == null)
            throw new IllegalStateException();

        try {
            // false discards the frame without rendering it to the surface.
            this.decoder.releaseOutputBuffer(readyFrameId, false);
        }
        catch (Exception ex) {
            this.videoWidth = 0;
            this.videoHeight = 0;
            this.decoder = null;
            this.callback.onError(this, ex);
            throw new DecoderException(ex.getMessage());
        }
    }

    /**
     * Flushes both input and output buffers of the decoder.
     * **/
    public synchronized void flush() throws IllegalStateException, DecoderException {

        if (this.codecType == CodecType.JPEG) {
            synchronized (this.bitmapList) {
                for (int i = 0; i < BITMAP_OUTPUT_BUFFER_SIZE; ++i) {
                    // Frees every slot, including ones handed out but not yet rendered.
                    this.bitmapListState[i] = -1;
                }
                this.jpegFlushGeneration++;
            }
        }
        else {
            if (this.decoder == null)
                throw new IllegalStateException();

            try {
                this.decoder.flush();
            }
            catch (Exception ex) {
                this.videoWidth = 0;
                this.videoHeight = 0;
                this.decoder = null;
                this.callback.onError(this, ex);
                throw new DecoderException(ex.getMessage());
            }
        }
    }

    /**
     * Retrieves the codec type of the input frames of the
     * decoder
     * @return codec type is returned
     */
    public CodecType getCodecType() {
        return this.codecType;
    }

    /**
     * Retrieves the height of the video resolution after
     * the decoder completes the initialization.
     *
     * @return the video height is returned
     */
    public int getVideoHeight() {
        return this.videoHeight;
    }

    /**
     * Retrieves the width of the video resolution after
     * the decoder completes the initialization.
     *
     * @return the video width is returned
     */
    public int getVideoWidth() {
        return this.videoWidth;
    }

    /**
     * Renders a decoded frame indicated by the given index.
     **/
    public synchronized void renderReadyFrame(int readyFrameId) throws IllegalStateException {

        if (this.codecType == CodecType.JPEG) {
            synchronized (this.bitmapList) {
                // Only a slot handed out by requestReadyFrames (state 2) may be rendered. An id
                // outside 0..3 throws ArrayIndexOutOfBoundsException.
                if (this.bitmapListState[readyFrameId] == 2) {
                    // render the bitmap to the image view
                    this.handler.post(new BitmapPoster(this.bitmapList[readyFrameId].bitmap, this.imageView));
                    // The slot is freed right away. BitmapPoster holds its own reference to the
                    // bitmap, and a new JpegDecoder replaces the slot's field rather than changing
                    // that bitmap.
                    this.bitmapListState[readyFrameId] = -1;
                } else
                    throw new IllegalStateException();
            }
        }
        else {
            if (this.decoder == null) {
                throw new IllegalStateException();
            }

            try {
                this.decoder.releaseOutputBuffer(readyFrameId, true);
            }
            catch (Exception ex) {
                this.videoWidth = 0;
                this.videoHeight = 0;
                this.decoder = null;
                this.callback.onError(this, ex);
            }
        }
    }

    /**
     * Retrieves the list of ready frames indexes.
     * The frames themselves should be rendered using renderReadyFrame(int index)
     * or dropped using dropReadyFrame(int index) when are not needed anymore.
     *
     * @param timeout the waiting timeout in milliseconds for an output buffer to become ready
     * @return The list of ready frames are returned.
     */

    public synchronized List<Pair<Integer, Long>> requestReadyFrames(int timeout) throws IllegalStateException {

        List<Pair<Integer, Long>> readyFrames = new ArrayList<Pair<Integer,Long>>();

        if (this.codecType == CodecType.JPEG) {
            synchronized (this.bitmapList) {
                for (int i = 0; i < BITMAP_OUTPUT_BUFFER_SIZE; ++i) {
                    if (this.bitmapListState[i] == 1) {
                        this.bitmapListState[i] = 2;
                        readyFrames.add(new Pair<Integer, Long>(i, this.bitmapList[i].presentationTime));
                    }
                }
            }
        }
        else {
            if (this.decoder == null) {
                throw new IllegalStateException();
            }

            int readyFrameIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
            try {
                // This drains every output buffer that is ready, and each dequeue may wait up to
                // the timeout. Any negative result, whether a try-again or a format or buffer
                // change code, ends the loop without being reported. Each returned index must
                // later go to renderReadyFrame or dropReadyFrame.
                do {
                    readyFrameIndex = this.decoder.dequeueOutputBuffer(this.info, timeout * 1000);
                    if (readyFrameIndex < 0) {
                        break;
                    }

                    readyFrames.add(new Pair<Integer, Long>(readyFrameIndex, this.info.presentationTimeUs));
                } while (readyFrameIndex >= 0);
            }
            catch (IllegalStateException e) {
                // Rethrown to the caller without tearing down the decoder, unlike the other
                // exceptions below.
                throw e;
            }
            catch (Exception ex) {
                this.videoWidth = 0;
                this.videoHeight = 0;
                this.decoder = null;
                this.callback.onError(this, ex);
            }
        }

        return readyFrames;
    }

    /**
     * Terminates the video stream decoding
     */
    public synchronized void stop() throws IllegalStateException {

        if (this.decoder == null) {
            throw new IllegalStateException();
        }

        Log.d(LOG_TAG, "Stopping " + this.codecType.toString() + " codec...");

        // Stop the decoder via another thread so that a hanging
        // MediaCodec call cannot block the caller beyond the timeout
        Future<Boolean> decoderStopTask =
                Executors.newCachedThreadPool().submit(new Callable<Boolean>() {
                    public Boolean call() {
                        try {
                            decoder.stop();
                            decoder.release();
                        } catch (Exception e) {
                            return false;
                        }
                        return true;
                    }});

        try {
            if (decoderStopTask.get(DECODER_OP_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                Log.d(LOG_TAG, "Decoder stopped");
            }
        }
        catch (TimeoutException e) {
            Log.e(LOG_TAG, "Stopping decoder timed out");
        }
        catch (InterruptedException e) {
            Log.e(LOG_TAG, "Stopping decoder interrupted");
        }
        catch (ExecutionException e) {
            Log.e(LOG_TAG, "Stopping decoder execution error");
        }
        finally{
            // Interrupts the stop task if it is still running after the timeout.
            decoderStopTask.cancel(true);
        }

        // Cleared whether or not the stop succeeded. The next decodeIn then needs a key frame to
        // build a new decoder.
        this.decoder = null;
        this.videoWidth = 0;
        this.videoHeight = 0;

        if (this.callback != null) {
            this.callback.onStop(this);
        }
    }

    private synchronized void initialize(int videoWidth, int videoHeight) throws DecoderException {

        Log.d(LOG_TAG, "Initializing. " +
                "Codec: " + this.codecType.toString() +
                ", width: " + videoWidth +
                ", height: " +  videoHeight);

        if (this.codecType == CodecType.JPEG) {
            // JPEG needs no MediaCodec, so initializing only resets the slots to free.
            for (int i = 0; i < BITMAP_OUTPUT_BUFFER_SIZE; ++i) {
                this.bitmapList[i] = new ReadyBitmap();
                this.bitmapListState[i] = -1;
            }
        }
        else {
            try {
                this.decoder = MediaCodec.createDecoderByType(this.codecType.toString());
            } catch (Exception ex) {
                this.callback.onError(this, ex);
                throw new DecoderException("Failed to create video decoder");
            }

            MediaFormat format = null;
            try {
                format = MediaFormat.createVideoFormat(this.codecType.toString(), videoWidth, videoHeight);
                Log.d(LOG_TAG, "Media format: " + format);
            }
            catch (Exception ex) {
                this.decoder.release();
                this.decoder = null;
                this.callback.onError(this, ex);
                throw new DecoderException("Failed to create the media format for video decoder");
            }

            if (!this.surface.isValid()) {
                this.callback.onError(this, new InvalidParameterException("Surface is invalid"));
                this.decoder.release();
                this.decoder = null;
                // This returns without storing the resolution, so the next key frame triggers
                // initialization again.
                return;
            }

            try{
                this.decoder.configure(format, this.surface, null, 0);
            } catch (Exception ex) {
                this.decoder.release();
                this.decoder = null;
                this.callback.onError(this, ex);
                throw new DecoderException("Failed to configure video decoder with the media format " + format);
            }

            try {
                this.decoder.start();
            }catch (IllegalStateException ex){
                decoder.release();
                decoder = null;
                Log.e(LOG_TAG, "decoder start failed " + Log.getStackTraceString(ex));
                // This returns without the resolution, so a later key frame reinitializes.
                return;
            }  catch (Exception ex) {
                this.decoder.release();
                this.decoder = null;
                this.callback.onError(this, ex);
                throw new DecoderException("Failed to start video decoder");
            }

            try {
                // This array is read only on API 19 and below.
                this.decoderInputBuffers = decoder.getInputBuffers();
            }catch (IllegalStateException ex){
                Log.e(LOG_TAG, "Decoder getInput buffers " + Log.getStackTraceString(ex));
            }catch (Exception ex) {
                this.decoder = null;
                this.decoderInputBuffers = null;
                this.callback.onError(this, ex);
                throw new DecoderException("Failed to get the input buffers of the video decoder");
            }

            try {
                if (this.callback != null) {
                    // onInit runs before videoWidth and videoHeight are stored, so getVideoWidth
                    // and getVideoHeight still return 0 inside the callback. An exception thrown
                    // by the callback is only logged.
                    this.callback.onInit(this, videoWidth, videoHeight);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Callback call exception: " + ex.getMessage());
            }

            // The resolution is stored last. Any earlier return or throw leaves it at 0, so the
            // next key frame passed to decodeIn retries initialization.
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;

            Log.d(LOG_TAG, this.codecType.toString() + " codec initialized successful");
        }
    }

    private class JpegDecoder implements Runnable
    {
        private final byte data[];
        private final long timestamp;
        private final int bufferIndex;
        private final int generation;

        /**
         * The sample is copied, so the caller may reuse its buffer as soon as decodeIn returns.
         */
        public JpegDecoder(byte[] buffer, int offset, int sampleSize, long time, int index)
        {
            this.data = new byte[sampleSize];
            this.timestamp = time;
            this.bufferIndex = index;
            this.generation = jpegFlushGeneration;
            System.arraycopy(buffer, offset, this.data, 0, sampleSize);
        }
        public void run() {
            // this is a very costly operation
            Bitmap bmp = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);
            // run executes on a pool thread, so the slot update takes the same lock as the
            // readers.
            synchronized (bitmapList) {
                if (this.generation != jpegFlushGeneration) {
                    return;
                }
                bitmapList[this.bufferIndex].bitmap = bmp;
                bitmapList[this.bufferIndex].presentationTime = this.timestamp;
                bitmapListState[this.bufferIndex] = 1;
            }
        }
    }

    /**
     * Runs on the handler's thread. Failures from setImageBitmap are ignored.
     */
    private class BitmapPoster implements Runnable {
        private final Bitmap bitmap;
        private final ImageView imageView;

        public BitmapPoster(Bitmap bmp, ImageView iv) {
            this.bitmap = bmp;
            this.imageView = iv;
        }

        @Override
        public void run() {
            try
            {
                this.imageView.setImageBitmap(this.bitmap);
            }
            catch (Exception ex) {

            }
        }
    }

    private class ReadyBitmap {
        public Bitmap bitmap;
        public long presentationTime;

        public ReadyBitmap()
        {

        }
    }
}
