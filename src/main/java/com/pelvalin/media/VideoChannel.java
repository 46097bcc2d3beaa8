package com.pelvalin.media;

import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.widget.ImageView;

import com.pelvalin.logger.Log;
import com.pelvalin.media.VideoDecoder.CodecType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This class buffers compressed video data and time synced the decoding and rendering of video data.
 */
public class VideoChannel implements Channel {
	
	/**
	 * Callback to report status of the video channel
	 */
	public interface VideoChannelListener {
		
		/**
		 * Called when unrecoverable error is encountered in the decoder or nothing got decoded within the decoder timeout
		 */
		public void onError();
		
		/**
		 * Called when the resolution of the source video changes
		 * 
		 * @param width New width of the video
		 * @param height New height of the video
		 */
		public void onResolutionChange(final int width, final int height);
		
		/**
		 * Called whenever the decoder has produced new ready frames
		 */
		public void onReset();
	}
	
	/**
	 * Callback to report the buffering state of the video channel
	 */
	public interface BufferListener {
		
		/**
		 * Called when the buffer of the video channel is changed
		 * @param enoughData {@code true} when decoding resumed, {@code false} when nothing got decoded within the timeout
		 */
		public void onBufferStateChanged(boolean enoughData);
	}
	
	
	/**
	 * Playback timing is anchored on the second key frame pushed to the decoder, not the first.
	 */
	private static final int KEY_FRAME_FOR_SYNC = 2;
	/**
	 * Milliseconds. When the filtered wait goes above MAX_WAIT_TIME or below MIN_WAIT_TIME, the
	 * reference shifts by CORRECTION_INCREMENT on each render call. A frame is shown only when its
	 * wait is within ALLOWED_PLAYBACK_JITTER.
	 */
	private static final int MAX_WAIT_TIME = 100;
	private static final int MIN_WAIT_TIME = -10;
	private static final int CORRECTION_INCREMENT = 5;
	private static final int ALLOWED_PLAYBACK_JITTER = 5;
	/**
	 * Static and only ever raised by setBufferListener, so it is shared by every channel and keeps
	 * the largest value set.
	 */
	private static long DECODER_TIMEOUT = 5000;
	private static final String LOG_TAG = "VideoChannel";
	private final List<Pair<Integer, Long>> readyFrames = new ArrayList<Pair<Integer, Long>>();
	private final List<VideoFrame> frames = new ArrayList<VideoFrame>();
	private long syncFrameTime;
	private int keyFrameCount;
	private Pair<Integer, Long> readyFrame;
	private long refFrameTime;
	private long currTime;
	private long waitTime;
	private long refPostTime;
	private ExecutorService threadPool;
	private VideoChannelListener listener;
	private VideoDecoder decoder;
	private boolean error;
	private long timeout;
	private BufferListener videoTimeoutListener;
	/**
	 * -1 means not started yet. Long.MAX_VALUE marks that a timeout has already been reported.
	 */
	private long lastPop = -1;
	private long lastPush = -1;
	private static final float LAMBDA = 0.9f;
	private long lastWaitTime;
	private long filteredWaitTime;

 
	/**
	 * Constructor of a {@link VideoChannel}
	 * 
	 * @param codecType The codec type of the compressed video data
	 * @param surface Surface for rendering
	 * @param threadPool Thread pool to execute the decoder tasks
	 * @param listener Listener to the decoder
	 * @throws IllegalArgumentException Argument is not valid
	 */
	public VideoChannel(final CodecType codecType, final Surface surface, final ExecutorService threadPool,
			final VideoChannelListener listener) throws IllegalArgumentException {
		// JPEG needs the ImageView constructor; every other codec renders to a Surface.
		if (codecType == CodecType.JPEG) {
			throw new IllegalArgumentException();
		}
		
		if ((surface == null) || (threadPool == null) || (listener == null)) {
			throw new IllegalArgumentException();
		}
		
		this.threadPool = threadPool;
		this.listener = listener;
		decoder = new VideoDecoder(codecType, surface, decoderCallback);
	}

	
	/**
	 * Constructor of a {@link VideoChannel}
	 * 
	 * @param codecType The codec type of the compressed video data
	 * @param decodeView {@link ImageView} for rendering
	 * @param threadPool Thread pool to execute the decoder tasks
	 * @param listenerHandler Thread handler to the decoder
	 * @param listener Listener to the decoder
	 * @throws IllegalArgumentException Argument is not valid
	 */
	public VideoChannel(final CodecType codecType, final ImageView decodeView, 
	        final ExecutorService threadPool, final Handler listenerHandler,
			final VideoChannelListener listener) throws IllegalArgumentException {
		if (codecType != CodecType.JPEG) {
			throw new IllegalArgumentException();
		}
		
		if ((decodeView == null) || (threadPool == null) || (listenerHandler == null) || (listener == null)) {
			throw new IllegalArgumentException();
		}
		
		this.threadPool = threadPool;
		this.listener = listener;
		decoder = new VideoDecoder(codecType, decodeView, decoderCallback, threadPool, listenerHandler);
	}

	
	/**
	 * Flush all unprocessed compressed and decoded video data
	 */
	@Override
	synchronized public void flush() {
		frames.clear();
		readyFrames.clear();
		try {
			decoder.stop();
		} catch (final Exception e) {
		}
		// Clearing the anchor and the key frame count makes timing resync on the second key frame
		// pushed after the flush.
		refFrameTime = 0;
		refPostTime = 0;
		keyFrameCount = 0;
		syncFrameTime = 0;
	}
	@Override
	public void play(byte[] data, int offset, int length, long timestamp) {
		// Each packet starts with a 5-byte header: a key-frame flag, then width and height as
		// big-endian 16-bit values, e.g. bytes 0x02 0x80 give 640. The payload follows, so length
		// must be at least 5.
		final boolean isIFrame = (data[offset] & 0xFF) != 0;
		final int width = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
		final int height = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
		
		synchronized (this) {
			// Frames queued before a key frame are discarded, and decoding restarts from it.
			if (isIFrame) {
				frames.clear();
			}
			frames.add(new VideoFrame(timestamp, data, offset + 5, length - 5, width, height, 0, isIFrame));
		}
	}
	
	/**
	 * Pass video data to the video decoder for decoding
	 */
	synchronized public void pushToDecode() {
	    
		if (error) {
			return;
		}	

		if (lastPush == -1){
			lastPush = System.currentTimeMillis();
		}
		
		synchronized (readyFrames) {
			// The timeout counts from the last frame the decoder accepted, or from the first call.
			if (videoTimeoutListener != null) {					
				if (System.currentTimeMillis() - lastPush > timeout) {		
					/*
					 * Don't send another timeout event again until a decode event succeeded
					 */
					lastPush = Long.MAX_VALUE;
					videoTimeoutListener.onBufferStateChanged(false);
				}
			}
		}
		
		while (!frames.isEmpty()) {
			
			VideoFrame frame = frames.get(0);

			// false means the decoder cannot take input now. The frame stays at the head of the
			// queue and is retried on the next call.
			if (!decoder.decodeIn(frame.toArray(), frame.getVideoOffset(),
								  frame.getVideoSize(), frame.getWidth(), 
								  frame.getHeight(), frame.isKeyFrame(), 0, frame.getTimestamp())) {
				break;
			}
			
			frames.remove(0);
			if (frame.isKeyFrame() && (keyFrameCount < KEY_FRAME_FOR_SYNC)) {
				keyFrameCount++;
				if (keyFrameCount == KEY_FRAME_FOR_SYNC) {
					// renderReadyFrame anchors its clock when a frame with this timestamp comes
					// out of the decoder.
					syncFrameTime = frame.getTimestamp();
				}
			}
			
			synchronized (readyFrames) {
				// Recovery is reported once, and only after a timeout was reported.
				if ((videoTimeoutListener != null) && (lastPush == Long.MAX_VALUE)) {
					videoTimeoutListener.onBufferStateChanged(true);
				}
			}
			lastPush = System.currentTimeMillis();
		}
	  }
	
	/**
	 * Render decoded and ready video data on the surface
	 * 
	 * @return Timestamp of the rendered frame
	 */
	synchronized public long renderReadyFrame() {
		
        if (error) {
            return -1;
        }
		
		long currTimeMillis =  System.currentTimeMillis();
		
		if (lastPop == -1){
			lastPop = currTimeMillis;
		}
		
        List<Pair<Integer, Long>> tempReadyFrames = null;
        try {
            tempReadyFrames = decoder.requestReadyFrames(0);
        } catch (final Exception e) {
            return -1;
        }
        
        if (!tempReadyFrames.isEmpty()) {
            listener.onReset();
            lastPop = currTimeMillis;
        } else {
        	// The decoder timeout applies only while input is flowing and no buffer timeout is
        	// pending. Setting lastPop to Long.MAX_VALUE makes the difference negative, so onError
        	// fires once until a frame arrives.
        	if (lastPush != Long.MAX_VALUE && lastPush != -1){
        		if (currTimeMillis - lastPop > DECODER_TIMEOUT){
        			lastPop = Long.MAX_VALUE;
        			listener.onError();
        		}
        	}
        }
        
        readyFrames.addAll(tempReadyFrames);
		
		if (!readyFrames.isEmpty()) {
			
			readyFrame = readyFrames.get(0);
			currTime = System.currentTimeMillis();
			// Until anchored, frames render at once with zero wait. The anchor is set when the
			// sync frame comes out.
			if (refFrameTime == 0){
				waitTime = 0;
				if (syncFrameTime == readyFrame.second){
					syncFrameTime = 0;
				    refPostTime = System.currentTimeMillis();
				    refFrameTime = readyFrame.second;
				}
			}else{
				// Milliseconds until the frame is due. Example: anchored at time 1000 on frame
				// 5000, frame 5100 at time 1090 must wait 10.
				waitTime = refPostTime + readyFrame.second - refFrameTime - currTime;
				
				// Filtering to remove unnecessary adjustment
				filteredWaitTime = Math.round(LAMBDA * lastWaitTime + (1-LAMBDA) * waitTime);
				// Example: a previous value of 0 and a raw wait of 50 give round(0.9 * 0 + 0.1 *
				// 50) = 5.
				lastWaitTime = filteredWaitTime; 
				
				// Adjustment only when the waitTime goes out of a certain boundary
				if (filteredWaitTime > MAX_WAIT_TIME){
					refPostTime -= CORRECTION_INCREMENT;
				}else if (filteredWaitTime < MIN_WAIT_TIME){
					refPostTime += CORRECTION_INCREMENT;
				}
			}
			
			// Frames outside the jitter window stay queued for a later call.
			if (Math.abs(waitTime) <= ALLOWED_PLAYBACK_JITTER){
			
				try {
					decoder.renderReadyFrame(readyFrame.first);
				} catch (final IllegalStateException e) {

				}
				// The frame is dequeued even if rendering threw IllegalStateException.
				readyFrames.remove(0);
				
				return readyFrame.second;
				
			}else{
				
				// A frame more than 200 ms early or 20 ms late drops the anchor. This frame
				// becomes the sync frame, so it renders and re-anchors on the next call.
				if (waitTime > 200 || waitTime < -20){
					refFrameTime = 0;
					syncFrameTime = readyFrame.second;
				}
			}
		}
		return -1;
	}
	
	public void setBufferListener(final BufferListener videoTimeoutListener, final long timeout) {

		synchronized (this) {
			this.videoTimeoutListener = videoTimeoutListener;
			this.timeout = timeout;
			
			/* 
			 * The decoder timeout is at least twice the buffer timeout.
			 */
			if (DECODER_TIMEOUT < timeout * 2){
				DECODER_TIMEOUT = timeout * 2;
			}
			// Both timeout clocks restart at the next push and the next render call.
			lastPush = -1;
			lastPop = -1;
		}
	}

	 /**
     * Stop the decoder of the video channel
     * @throws IllegalStateException the decoder cannot be stopped
     */
	synchronized public void stop() throws IllegalStateException {
		decoder.stop();
	}
	
	/**
	 * Callback of the video decoder, will pass decoder status and video frame data to the caller
	 */
	private final VideoDecoder.VideoDecoderCallback decoderCallback = new VideoDecoder.VideoDecoderCallback() {

		@Override
		public void onError(final VideoDecoder videoDecoder, final Exception e) {
			Log.e(LOG_TAG, "Decoder error: " + Log.getStackTraceString(e));
			synchronized (VideoChannel.this) {
				// The flag stops further pushes and renders. The listener is then called on the
				// thread pool rather than on the decoder's thread.
				error = true;
				threadPool.execute(new Runnable() {

					@Override
					public void run() {
						listener.onError();
					}
					
				});				
			}
		}

		@Override
		public void onInit(final VideoDecoder videoDecoder, final int width, final int height) {
			synchronized (VideoChannel.this) {
				if (listener != null) {
					listener.onResolutionChange(width, height);
				}
			}
		}
		
		@Override
		public void onStop(final VideoDecoder videoDecoder) {
			
		}
	};
}
