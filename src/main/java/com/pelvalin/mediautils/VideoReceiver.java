/*
 * Connects a CameraView to one incoming video stream and reflects the stream's life cycle in that
 * view. start() builds a decoding channel on the player, wraps it in a Stream and registers that
 * stream with the synchronizer; stop() undoes those steps. The Stream, channel and buffer
 * callbacks then arrive here: view changes are posted to the view's UI thread, while pause,
 * resume, seek and error events are passed to the Listener with this receiver and its eid.
 */
package com.pelvalin.mediautils;

import android.view.Surface;
import android.view.SurfaceView;

import com.pelvalin.media.Synchronizer;
import com.pelvalin.media.VideoChannel;
import com.pelvalin.media.VideoDecoder;
import com.pelvalin.media.VideoPlayer;
import com.pelvalin.view.CameraView;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class VideoReceiver extends MediaReceiver implements
	VideoChannel.VideoChannelListener, VideoChannel.BufferListener, Stream.StreamListener
{
	protected CameraView view;
	protected VideoDecoder.CodecType codec;
	/**
	 * Last cache percentage shown; starts at 0, so the first update needs a value above 1.
	 */
	private int lastCachePercent;
	
	/**
	 * Every reference argument is required and port may be 0; nothing is connected until start().
	 */
	public VideoReceiver(CameraView view, VideoPlayer player, Synchronizer synchronizer,
			String eid, String host, int port, String token, VideoDecoder.CodecType codec,
			Listener listener) throws IllegalArgumentException {
		if (view == null || player == null || synchronizer == null || eid == null || host == null
				|| port < 0 || token == null || codec == null || listener == null)
			throw new IllegalArgumentException();
		this.view = view;
		this.player = player;
		this.synchronizer = synchronizer;
		this.eid = eid;
		this.host = host;
		this.port = port;
		this.token = token;
		this.codec = codec;
		this.listener = listener;
	}
	
	@Override
	public void onBufferStateChanged(final boolean isBuffering) {
		if (isBuffering) {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setState(CameraView.State.VIDEO);
				}
			});
		} else {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setState(CameraView.State.NO_VIDEO);
				}
			});
		}
	}
	
	@Override
	public void onCache(Stream track, final int percent) {
		// Changes of at most one point are skipped: with 10 stored, 11 posts nothing, while 12
		// posts "12 %" and stores 12.
		if (Math.abs(lastCachePercent - percent) > 1) {
			lastCachePercent = percent;
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setInfo(percent + " %");
				}
			});
		}
	}

	@Override
	public void onClose(Stream track) {
		((VideoChannel) this.channel).setBufferListener(null, 0);
	}
	
	@Override
	public void onError() {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setState(CameraView.State.VIDEO_ERROR);
			}
		});
	}
	
	@Override
	public void onError(Stream stream, Exception e) {
		// Tears the stream down before reporting, so the listener sees a receiver that is already
		// stopped.
		stop();
		listener.onError(this, eid, e);
	}
	
	@Override
	public void onPause(Stream track) {
		listener.onPause(this, eid);
	}

	@Override
	public void onReset() {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setState(CameraView.State.VIDEO);
			}
		});
	}

	@Override
	public void onResolutionChange(final int width, final int height) {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setVideoResolution(width, height);
			}
		});
	}
	
	@Override
	public void onResume(Stream stream, long delay) {
		listener.onResume(this, this.eid, delay);
	}

	@Override
	public void onSeek(Stream stream, long delay) {
		// The listener gets every seek; only a delay of Long.MAX_VALUE also clears the info text.
		listener.onSeek(this, this.eid, delay);
		if (delay == Long.MAX_VALUE)
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setInfo("");
				}
			});
	}
	
	@Override
	public void onStart(Stream track) {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setState(CameraView.State.VIDEO);
			}
		});
		((VideoChannel) this.channel).setBufferListener(this, 5000);
	}
	
	@Override
	public synchronized void start()
			throws IllegalArgumentException, IllegalStateException, IOException {
		final SurfaceView renderView = view.getRenderView();
		if (renderView == null) throw new IllegalStateException();
		final Surface surface = renderView.getHolder().getSurface();
		if (surface == null) throw new IllegalStateException();
		final Map<String, Object> conf = new TreeMap<String, Object>();
		conf.put("key-render-surface", surface);
		conf.put("key-codec", codec);
		conf.put("key-listener", this);
		// Channel and stream use the inherited channel and stream fields, which stop() later
		// reads.
		channel = player.createChannel(conf);
		stream = new Stream(channel, this);
		synchronizer.addTrack(stream);
		try {
			stream.start(this.host, this.port, this.token, this.eid, this.startInLive);
		} catch (IOException e) {
			// Undoes the setup in reverse order, and clearing stream makes a later stop() return
			// at once.
			synchronizer.removeTrack(stream);
			player.destroyChannel(channel);
			stream = null;
			throw e;
		}
		// LOADING_VIDEO is shown only after the stream started without an exception.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setState(CameraView.State.LOADING_VIDEO);
			}
		});
	}
	
	@Override
	public void stop() {
		// A null stream means start() never succeeded or failed, so there is nothing to release.
		if (stream == null) return;
		// Each release step ignores its own exception, so a failing step does not block the later
		// ones.
		try {
			stream.stop();
		} catch (IllegalStateException e) {}
		try {
			player.destroyChannel(channel);
		} catch (IllegalStateException e) {}
		try {
			synchronizer.removeTrack(stream);
		} catch (IllegalArgumentException e) {}
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setState(CameraView.State.NO_VIDEO);
				// The view reference is dropped only after the final NO_VIDEO state has been set
				// on the UI thread.
				view = null;
			}
		});
	}

}
