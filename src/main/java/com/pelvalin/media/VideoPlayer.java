/*
 * Keeps a list of video channels, each built from an argument map, and drives them all from one
 * background thread. On each pass that thread asks every channel to push pending data to its
 * decoder, then to render any ready frame, and sleeps 1 ms before the next pass. The thread starts
 * when a channel is created and none is running. It stops when the last channel is destroyed or on
 * reset. Work on the channel list locks the list itself, so passes never overlap with adding or
 * removing channels.
 */
package com.pelvalin.media;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;

import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Class in charge of managing video channels and playing back the video
 * that they receive.
 */
public class VideoPlayer implements Player, Runnable {
	
	private static final String LOG_TAG = "VideoPlayer";
	
	/* Handler bound to the main thread */
	private final Handler handler;
	
	/* Collection of video channels to manage */
	private final List<VideoChannel> videoChannels = new ArrayList<VideoChannel>();
	
	/* Thread pool */
	private ExecutorService threadPool;
	
	/* Thread that renders the video */
	private Thread playerThread;
	
	/* Boolean to know whenever the player is running or not */
	private boolean isPlaying;
	
	/** "Codec type" argument key */
	public static final String KEY_CODEC = "key-codec";
	
	/** "Render surface" argument key */
	public static final String KEY_RENDER_SURFACE = "key-render-surface";
	
	/** "Video channel listener" argument key */
	public static final String KEY_LISTENER = "key-listener";
	
	/**
	 * Class constructor
	 * @param threadPool The thread pool
	 * @throws IllegalArgumentException If the thread pool is null
	 */
	public VideoPlayer(ExecutorService threadPool) throws IllegalArgumentException {
		// Bound to the main looper; only JPEG channels receive it, as they draw into an ImageView.
		handler = new Handler(Looper.getMainLooper());
		if(threadPool == null)
			throw new IllegalArgumentException("Invalid argument: null");
		this.threadPool = threadPool;
	}
	
	@Override
	public synchronized Channel createChannel(Map<String, Object> args) throws IllegalArgumentException, IllegalStateException {
		// Only a map lacking all three keys fails here; a single missing value still fails the
		// instanceof checks below, because a null value is never an instance.
		if(!args.containsKey(KEY_CODEC) && !args.containsKey(KEY_RENDER_SURFACE) && !args.containsKey(KEY_LISTENER)) {
			throw new IllegalArgumentException();
		}
		if(!(args.get(KEY_CODEC) instanceof VideoDecoder.CodecType)) {
			throw new IllegalArgumentException();
		}
		if(!(args.get(KEY_LISTENER) instanceof VideoChannel.VideoChannelListener)) {
			throw new IllegalArgumentException();
		}
		VideoDecoder.CodecType codecType = (VideoDecoder.CodecType)args.get(KEY_CODEC);
		VideoChannel.VideoChannelListener listener = (VideoChannel.VideoChannelListener)args.get(KEY_LISTENER);
		
		VideoChannel videoChannel = null;
		Object rendererSurface = args.get(KEY_RENDER_SURFACE);
		// JPEG channels need an ImageView as the render target, every other codec a Surface.
		if(codecType == VideoDecoder.CodecType.JPEG)
		{
			if(!(rendererSurface instanceof ImageView)) {
				throw new IllegalArgumentException();
			}
			videoChannel = new VideoChannel(codecType, (ImageView)rendererSurface, threadPool, handler, listener);
		}
		else
		{
			if(!(rendererSurface instanceof Surface)) {
				throw new IllegalArgumentException();
			}
			videoChannel = new VideoChannel(codecType, (Surface)rendererSurface, threadPool, listener);
		}
		synchronized(videoChannels)
		{
			videoChannels.add(videoChannel);
		}
		// isPlaying is set before start so the loop's first check passes.
		if(this.playerThread == null)
		{
			isPlaying = true;
			playerThread = new Thread(this);
			playerThread.start();
		}
		return videoChannel;
	}
	
	@Override
	public synchronized void destroyChannel(Channel channel) throws IllegalArgumentException, IllegalStateException {
		if(!(channel instanceof VideoChannel))
			throw new IllegalArgumentException();
		VideoChannel videoChannel = (VideoChannel)channel;
		boolean remove = false;
		synchronized(videoChannels)
		{
			// A channel not in the list is ignored; an IllegalStateException from stop is
			// swallowed so the channel is still removed.
			if(videoChannels.contains(videoChannel))
			{
				try
				{
					videoChannel.stop();
				}
				catch(ClassCastException e)
				{
					throw new IllegalArgumentException();
				}
				catch(IllegalStateException e) {}
				videoChannels.remove(videoChannel);
				if(videoChannels.isEmpty())
					remove = true;
			}
		}
		// Stopping runs after the list lock is released, because the player thread takes that lock
		// on every pass and join would otherwise wait on a thread blocked by it.
		if(remove)
			stopThread();
	}
	
	@Override
	public synchronized void reset() {
		// The thread is stopped first so no pass touches channels while they are stopped and
		// cleared; the next createChannel starts a new thread.
		stopThread();
		synchronized(videoChannels)
		{
			for(VideoChannel videoChannel : videoChannels)
			{
				try
				{
					videoChannel.stop();
				}
				catch(IllegalStateException e) {}
			}
			videoChannels.clear();
		}
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("Video player thread");
		Log.d(LOG_TAG, "Player thread started");
		while(isPlaying && !Thread.interrupted())
		{
			// Process encoded frames to decode
			synchronized(videoChannels)
			{
				for(VideoChannel videoChannel : videoChannels)
				{
					// A failure in one channel is logged and the loop goes on with the others.
					try
					{
						videoChannel.pushToDecode();
					}
					catch(Exception e)
					{
						Log.e(LOG_TAG, "Video player thread run: " + e);
					}
				}
			}
			// Render decoded frames
			synchronized(videoChannels)
			{
				for(VideoChannel videoChannel : videoChannels)
				{
					videoChannel.renderReadyFrame();
				}
			}
			try {
				Thread.sleep(1);
			} catch(InterruptedException e) {}
		}
		Log.d(LOG_TAG, "Player thread finished");
	}
	
	private void stopThread() {
		// Cleared before interrupting, since an interrupt caught during sleep clears the thread's
		// interrupted status and only this flag then ends the loop; join waits for the current
		// pass to finish.
		isPlaying = false;
		if(playerThread != null)
		{
			playerThread.interrupt();
			try {
				playerThread.join();
			} catch (InterruptedException e) {}
			playerThread = null;
		}
	}
	
}
