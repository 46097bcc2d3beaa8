/*
 * Captures camera frames, encodes them to H264 and sends them to the network through an outbound
 * Transport endpoint, with a subclass supplying the display rotation. surfaceCreated starts the
 * capture and asks Transport to open the endpoint; onEndPoint authenticates it, subscribes to send
 * notifications and starts the encoder thread. Capture callbacks push rotated YUV frames into the
 * encoder, while run() takes an encoded frame each time onSend grants permission and pushes it to
 * the endpoint. stop() is shared by surface teardown and error paths, and the StateListener hears
 * about start, stop, resolution and errors.
 */
package com.pelvalin.mediautils;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.pelvalin.logger.Log;
import com.pelvalin.media.VideoCapture;
import com.pelvalin.media.VideoEncoder;
import com.pelvalin.media.VideoFrame;
import com.pelvalin.nativetransport.EndPoint;
import com.pelvalin.nativetransport.Transport;

import java.io.IOException;

public abstract class VideoStreamer implements
		SurfaceHolder.Callback, VideoCapture.CaptureListener, Transport.Listener, EndPoint.ReceiveListener,
		EndPoint.SendListener, Runnable
{
	private static final String LOG_TAG = "VideoStreamer";
	
	public static enum ErrorType {
		CAPTURE, ENCODER, NETWORK
	}
	
	public static interface StateListener {
		void onError(ErrorType type, String reason);
		void onStart();
		void onStop();
		void onResolution(int width, int height);
	}
	
	private VideoCapture videoCapture;
	private VideoEncoder videoEncoder;
	private Thread encoderThread;
	/**
	 * run keeps the encoder loop alive; canSend is the one-frame send permission, guarded by
	 * sendSync.
	 */
	private boolean run;
	private boolean canSend;
	private int captureWidth;
	private int captureHeight;
	private int absoluteWidth;
	private int absoluteHeight;
	/**
	 * Display rotation in quarter turns; onYUVFrame multiplies it by 90.
	 */
	private int videoCaptureRotation;
	private final Object sendSync = new Object();
	/**
	 * Serializes surfaceCreated against stop(), so encoder and capture are not built and released
	 * at the same time.
	 */
	private final Object sync = new Object();
	private VideoCapture.CameraType cameraType;
	private String eid;
	private String host;
	private int port;
	private String token;
	private int networkPriority;
	private EndPoint outboundVideoEndPoint;
	private StateListener listener;
	private VideoCapture.Quality videoQuality;
	private int videoFrameRate;
	private int videoBitRate;
	private int initialWidth;
	private int initialHeight;
	
	public VideoStreamer(String eid, String host, int port, String token, VideoCapture.CameraType cameraType,
			VideoCapture.Quality videoQuality, int networkPriority, StateListener listener
			) throws IOException, IllegalArgumentException {
		// networkPriority must lie in 0 to 4.
		if (eid == null || host == null || port < 0 || token == null
				|| listener == null || cameraType == null || videoQuality == null || networkPriority < 0
				|| networkPriority >= 5)
			throw new IllegalArgumentException();
		this.eid = eid;
		this.host = host;
		this.port = port;
		this.token = token;
		this.networkPriority = networkPriority;
		this.listener = listener;
		this.cameraType = cameraType;
		this.videoQuality = videoQuality;

		// Bit rates are given for 30 fps and scaled to the chosen frame rate.
		if (videoQuality == VideoCapture.Quality.LOW) {
			this.videoFrameRate = 12;
			this.videoBitRate = (int)Math.round((this.videoFrameRate / 30.0) * (768 * 1024 / 5.0));
		} else if (videoQuality == VideoCapture.Quality.MEDIUM) {
			this.videoFrameRate = 20;
			this.videoBitRate = (int)Math.round((this.videoFrameRate / 30.0) * (1280 * 1024));
		} else if (videoQuality == VideoCapture.Quality.HIGH) {
			this.videoFrameRate = 20;
			this.videoBitRate = (int)Math.round((this.videoFrameRate / 30.0) * (3072 * 1024));
		}
	}

	public VideoStreamer(String eid, String host, int port, String token, VideoCapture.CameraType cameraType,
			int initialWidth, int initialHeight, int videoFrameRate, int videoBitRate, int networkPriority,
			StateListener listener) throws IOException, IllegalArgumentException {
		if (eid == null || host == null || port < 0 || token == null || cameraType == null
				|| listener == null || initialWidth < 0 || initialHeight < 0
				|| videoFrameRate < 0 || videoBitRate < 0
				|| networkPriority < 0 || networkPriority >= 5)
			throw new IllegalArgumentException();
		this.eid = eid;
		this.host = host;
		this.port = port;
		this.token = token;
		this.networkPriority = networkPriority;
		this.listener = listener;
		this.cameraType = cameraType;
		this.initialWidth = initialWidth;
		this.initialHeight = initialHeight;
		this.videoBitRate = videoBitRate;
		this.videoFrameRate = videoFrameRate;
	}

	@Override
	public void onAuth(int nid) {
		// Called once the endpoint is authenticated, whatever its nid.
		this.listener.onStart();
	}

	@Override
	public void onClose(EndPoint.CloseReason reason) {
		// A BY_COMMAND close is ignored; any other reason stops streaming and is reported as a
		// network error.
		if (reason != EndPoint.CloseReason.BY_COMMAND) {
			Log.e(LOG_TAG, "Outbound video endpoint disconnected on error");
			Log.e(LOG_TAG, "Stopping because of network error");
			stop();
			this.listener.onError(ErrorType.NETWORK, "Outbound video endpoint disconnected on error");
		}
	}

	@Override
	public void onData(long eid, byte[] buffer, int size, int channel) {}
	
	@Override
	public void onEndPoint(EndPoint endPoint) {
		outboundVideoEndPoint = endPoint;
		try {
			// If authentication throws, streaming stops and no send listener or encoder thread is
			// set up.
			outboundVideoEndPoint.authenticate(token, this);
		} catch (IOException e) {
			stop();
			this.listener.onError(ErrorType.NETWORK, e.getMessage());
			return;
		}
		outboundVideoEndPoint.addSendListener(this);
		// encoderThread is cleared by stop(), so the encoder thread is created at most once per
		// connection.
		if (encoderThread == null) {
			run = true;
			encoderThread = new Thread(this);
			encoderThread.start();
		}
	}
	
	@Override
	public void onError(Exception e) {
		stop();
		this.listener.onError(ErrorType.NETWORK, e.getMessage());
	}

	@Override
	public void onSend() {
		synchronized (sendSync) {
			canSend = true;
			sendSync.notify();
		}
	}

	@Override
	public void onYUVFrame(byte[] image, int width, int height, int cameraOrientation,
			int cameraType) {
		int toRotationDegrees = this.videoCaptureRotation * 90;
		// Front camera with orientation 270 and one quarter turn gives (360 - 0) % 360 = 0; back
		// camera with orientation 90 and no turn gives 270, so a 640x480 frame counts as 480x640.
		int rotation = (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT)
				? (360 - (cameraOrientation + toRotationDegrees) % 360) % 360
				: (180 + cameraOrientation + toRotationDegrees) % 360;
		if (rotation == 90 || rotation == 270) {
			this.absoluteWidth = height;
			this.absoluteHeight = width;
		} else {
			this.absoluteWidth = width;
			this.absoluteHeight = height;
		}
		// The listener hears only about changes; surfaceCreated resets the stored size to 0 so the
		// first frame is always reported.
		if (this.absoluteWidth != this.captureWidth
				|| this.absoluteHeight != this.captureHeight) {
			this.captureWidth = this.absoluteWidth;
			this.captureHeight = this.absoluteHeight;
			this.listener.onResolution(this.captureWidth, this.captureHeight);
		}
		this.videoEncoder.push(image, width, height, rotation);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Video encoder thread");
		Log.d(LOG_TAG, "Video encoder thread started");
		for (;;) {
			if (!run || Thread.interrupted()) break;
			byte[] encodedFrame = null;
			VideoFrame frame;
			synchronized (sendSync) {
				// An interrupt ends this wait; the cleared run flag then stops the polling loop.
				while (!canSend) {
					try {
						sendSync.wait();
					} catch (InterruptedException e) {
						frame = null;
						break;
					}
				}
				canSend = false;
				frame = null;
			}
			try {
				// The encoder is polled every 10 ms, so a frame is sent as soon as one is ready,
				// without holding sendSync.
				for (;;) {
					if (!run || Thread.interrupted()) break;
					frame = this.videoEncoder.encode();
					if (frame != null) break;
					Thread.sleep(10);
				}
				if (frame != null) {
					encodedFrame = frame.toArray();
					this.outboundVideoEndPoint.push(encodedFrame, 0, encodedFrame.length);
				}
			}
			catch (final VideoEncoder.EncoderException e) {
				// Stop from another thread, since stop() joins this one.
				Thread t = new Thread(new Runnable() {
					public void run() { VideoStreamer.this.stop(); listener.onError(ErrorType.ENCODER, e.getMessage()); }
				});
				t.start();
				break;
			}
			catch (InterruptedException e) {
				Log.w(LOG_TAG, "[run]" + e);
				break;
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unexpected exception in encoder task: "
						+ Log.getStackTraceString(e));
			}
		}
		Log.d(LOG_TAG, "Video encoder thread stopped");
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.videoCaptureRotation = this.getDisplayRotation();
		try {
			this.videoCapture.setCaptureOrientation(this.videoCaptureRotation);
		} catch (Exception e) {}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this.sync) {
			this.videoEncoder = new VideoEncoder(VideoEncoder.CodecType.H264, this.videoFrameRate, this.videoBitRate);
			this.captureWidth = 0;
			this.captureHeight = 0;
			try {
				// Explicit dimensions take precedence over the quality preset.
				if (initialWidth != 0 && initialHeight != 0)
					this.videoCapture = new VideoCapture(this.cameraType, this,
							this.initialWidth, this.initialHeight, this.videoFrameRate);
				else
					this.videoCapture = new VideoCapture(this.cameraType, this, this.videoQuality);
				this.videoCapture.start(holder);
			} catch (VideoCapture.CaptureException e) {
				Log.e(LOG_TAG, "Video capture initialization failed.");
				// A failed capture releases the endpoint, encoder and capture before reporting, so
				// nothing stays half built.
				if (this.outboundVideoEndPoint != null) {
					this.outboundVideoEndPoint.removeSendListener(this);
					Transport.getInstance().close(outboundVideoEndPoint);
				}
				this.outboundVideoEndPoint = null;
				this.videoEncoder.destroy();
				this.videoEncoder = null;
				this.videoCapture = null;
				this.listener.onError(ErrorType.CAPTURE, e.getMessage());
				return;
			}
			try {
				// Opening is asynchronous: the endpoint arrives later in onEndPoint. If it fails,
				// the capture keeps running and only an error is reported.
				Transport.getInstance().open(host, port, eid, this.networkPriority,
						EndPoint.Direction.OUTBOUND, this);
			}
			catch (Exception e) {
				this.listener.onError(ErrorType.NETWORK, "Failed to create endpoint");
			}
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Streaming is stopped before onStop is reported.
		this.stop();
		this.listener.onStop();
	}
	
	/**
	 * Display rotation in quarter turns, as stored in videoCaptureRotation.
	 */
	public abstract int getDisplayRotation();
	
	/**
	 * The encoder thread is joined before the encoder is destroyed, so encode() is never called on
	 * a destroyed encoder; each step checks for null, so repeated calls are harmless.
	 */
	private synchronized void stop() {
		synchronized (this.sync) {
			this.run = false;
			if (this.encoderThread != null) {
				this.encoderThread.interrupt();
				try { this.encoderThread.join(); } catch (InterruptedException e) {}
				this.encoderThread = null;
			}
			if (videoCapture != null) {
				videoCapture.stop();
				videoCapture = null;
			}
			if (videoEncoder != null) {
				videoEncoder.destroy();
				videoEncoder = null;
			}
		}
		// The endpoint is closed outside the sync block, after capture and encoding have ended.
		if (outboundVideoEndPoint != null) {
			Transport.getInstance().close(outboundVideoEndPoint);
			outboundVideoEndPoint = null;
		}
	}

}
