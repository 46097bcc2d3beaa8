package com.pelvalin.media;

/**
 * Synchronizer reads next() == -1 as a signal to rebuffer and ignores negative available() values.
 * All times are in milliseconds.
 */
public interface Track {

	public interface TrackListener {
		public void onPlay(boolean transition, long progress);
	}

	/**
	 * Indicates the amount that is available to the track. This does not give a specific time; the value
	 * represents the amount of data waiting to be played.
	 * @return The time that this track is available to play in milliseconds. Negative values indicate special
	 * circumstances.
	 */
	long available();

	/**
	 * Indicates the time at which the next bit of audio will play.
	 * @return The time where the track is in milliseconds. Negative values indicate special
	 * circumstances.
	 */
	long cursor();

	/**
	 * Gets the time of the next event on the track.
	 * @return The time of the next event in milliseconds. Negative values indicate special circumstances.
	 */
	long next();

	void pause();

	boolean play();

	void resume(long time);

	/**
	 * Synchronizer passes Long.MAX_VALUE when no position is set.
	 */
	void seek(long time);

	void setTrackListener(TrackListener trackListener);
}
