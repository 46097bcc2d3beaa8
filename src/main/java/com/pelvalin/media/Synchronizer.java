/*
 * Paces several tracks against the wall clock by running itself repeatedly on a single-thread
 * scheduled executor. In BUFFERING it waits until the smallest non-negative available() among the
 * tracks exceeds NEEDED_BUFFER_SIZE. In PLAYBACK it asks each track for its next event time and
 * maps it onto wall-clock time, then either plays the earliest track or sleeps until it is due.
 * Seeks and added tracks clear the time anchors or return it to buffering, and the listener is
 * told of each change.
 */
package com.pelvalin.media;

import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Synchronizer implements Runnable, Track.TrackListener {

	private static final String LOG_TAG = "Synchronizer";
	
	/**
	 * Milliseconds: a wait under this counts as due now, and running later than this forces a
	 * resync.
	 */
	private static final int SCHEDULE_TOLERANCE = 5;
	private static final int NEEDED_BUFFER_SIZE = 5000;
	private static final int GAP_THRESHOLD = 5000;
	
	public interface StateListener {
		
		public void onBuffering();
		public void onPlayback();
        public void onPlay(boolean transition, long progress);
        public void onSeek(long progress);
		
	}
	
	enum State {
		PLAYBACK,
		BUFFERING
	}
	
	private final List<Track> tracks = new ArrayList<Track>();
	private StateListener stateListener;
	private ScheduledExecutorService scheduler;
	private State state;
	private long firstPlayTime = -1;
	private long firstTime = -1;
	/**
	 * Long.MAX_VALUE means no position is set. seekTo with that value stops scheduling, and
	 * seekWith then counts from the current wall-clock time.
	 */
	private long progress = Long.MAX_VALUE;
	
	private long tmpAvailable;
	private long tmpFrameTime;
	private long minWaitTime;
	private long waitTime = SCHEDULE_TOLERANCE;
	private long currTime;
	private boolean doSync;
	private Track tmpTrack;
	
	public Synchronizer(StateListener stateListener) throws IllegalArgumentException {
		if (stateListener == null)
			throw new IllegalArgumentException();
		
		this.stateListener = stateListener;
	}
	
	public synchronized void addTrack(Track track) throws IllegalArgumentException {
		synchronized (tracks) {
			if (tracks.contains(track))
				throw new IllegalArgumentException();
				
			track.seek(progress);
			track.setTrackListener(this);
			
			tracks.add(track);
			
			// Scheduling starts here only for the first track; either way the synchronizer
			// re-enters buffering so the new track can fill.
			if (progress != Long.MAX_VALUE) {
				if (tracks.size() == 1)
					startScheduling();
					
				state = State.BUFFERING;
				stateListener.onBuffering();
			}
		}
	}
	
	@Override
	public void onPlay(boolean transition, long progress) {
		// Without a transition the reported progress is stored; with one the stored progress is cleared.
		if (!transition)
			this.progress = progress;
		else if (this.progress != Long.MAX_VALUE)
			this.progress = Long.MAX_VALUE;

        // Passes on the reported progress even when the stored one was just cleared.
        stateListener.onPlay(transition, progress);
	}
	
	public synchronized void removeTrack(Track track) throws IllegalArgumentException {
		synchronized (tracks) {
			if (!tracks.contains(track))
				throw new IllegalArgumentException();
			
			tracks.remove(track);
			
			if (tracks.isEmpty())
				stopScheduling();
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Synchronizer");
		
		synchronized (tracks) {
			// A null scheduler means scheduling was stopped, so a pass already queued exits
			// without rescheduling.
			if (scheduler == null)
				return;
			
			if (state == State.BUFFERING) {
				tmpAvailable = Long.MAX_VALUE;
				
				for (Track t : tracks) {
					tmpFrameTime = t.available();
					if (tmpFrameTime >= 0 && tmpAvailable > tmpFrameTime)
						tmpAvailable = tmpFrameTime;
				}
				
				// Tracks reporting a negative amount are skipped, and if all of them do, buffering
				// continues.
				if (tmpAvailable != Long.MAX_VALUE && tmpAvailable > NEEDED_BUFFER_SIZE) {
					minWaitTime = 0;
					
					state = State.PLAYBACK;
					stateListener.onPlayback();
				}
			}
			else if (state == State.PLAYBACK) {
				minWaitTime = Long.MAX_VALUE;
				
				currTime = System.currentTimeMillis();
				
				if (firstPlayTime < 0 || firstTime < 0)
					doSync = true;
				
				for (Track t : tracks) {
					tmpFrameTime = t.next();
					
					if (tmpFrameTime >= 0) {
						if (tmpFrameTime < firstTime)
							doSync = true;
							
						if (doSync) {
							doSync = false;
							firstTime = tmpFrameTime;
							firstPlayTime = currTime;
						}
						
						// Example: anchors firstTime 1000 and firstPlayTime 50000, with now at
						// 50100 and the next frame at 1150, give 150 + 50000 - 50100 = 50 ms to
						// wait.
						waitTime = (tmpFrameTime - firstTime) + firstPlayTime - currTime;
						if (waitTime < minWaitTime) {
							minWaitTime = waitTime;
							tmpTrack = t;
						}
					}
					else if (tmpFrameTime == -1) {
						state = State.BUFFERING;
						stateListener.onBuffering();
						minWaitTime = SCHEDULE_TOLERANCE;
					}
				}
				
				// Running more than the tolerance late, or a gap over GAP_THRESHOLD, re-anchors on
				// the next pass, which runs at once. This also happens when no track gave a frame
				// time and none gave -1, since the minimum then stays Long.MAX_VALUE.
				if (minWaitTime < -SCHEDULE_TOLERANCE || minWaitTime > GAP_THRESHOLD) {
					doSync = true;
					minWaitTime = 0;
				}
				else if (minWaitTime < SCHEDULE_TOLERANCE) {
					tmpTrack.play();
					minWaitTime = 0;
				}
			}
			
			try {
				scheduler.schedule(this, minWaitTime, TimeUnit.MILLISECONDS);
			}
			catch (RejectedExecutionException e) {
				Log.e(LOG_TAG, "Task execution rejected");
				
				resetState();
			}
		}
	}
	
	public void seekTo(long pos) {
		synchronized (tracks) {
			firstTime = -1;
			firstPlayTime = -1;
			
			for (Track t : tracks)
				t.seek(pos);
				
			// A real position after none starts buffering and the loop; Long.MAX_VALUE stops the
			// loop and reports playback if it was buffering.
			if (progress == Long.MAX_VALUE && pos != Long.MAX_VALUE) {
				state = State.BUFFERING;
				stateListener.onBuffering();
				startScheduling();
			}
			else if (pos == Long.MAX_VALUE) {
				stopScheduling();
				
				if (state == State.BUFFERING) {
					state = State.PLAYBACK;
					stateListener.onPlayback();
				}
			}
			
			progress = pos;
		}

        stateListener.onSeek(pos);
	}
	
	public void seekWith(long diff) {
		long pos;
		synchronized (tracks) {
			firstTime = -1;
			firstPlayTime = -1;
			// Example: progress 60000 and diff -70000 give -10000, which is clamped to 0.
			pos = progress == Long.MAX_VALUE ? System.currentTimeMillis() : progress;
			pos += diff;
			if (pos < 0)
				pos = 0;
			
			for (Track t : tracks)
				t.seek(pos);
				
			if (progress == Long.MAX_VALUE)
				startScheduling();
			
			progress = pos;
			state = State.BUFFERING;
		}
		
		stateListener.onSeek(pos);
		stateListener.onBuffering();
	}
	
	private void resetState() {
		firstTime = -1;
		firstPlayTime = -1;
		progress = Long.MAX_VALUE;
	}
	
	private void startScheduling() {
		// Any previous executor is shut down first, so only one self-rescheduling loop exists.
		stopScheduling();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
	}
	
	private void stopScheduling() {
		if (scheduler != null && !scheduler.isShutdown())
			scheduler.shutdownNow();
		
		scheduler = null;
	}
	
}
