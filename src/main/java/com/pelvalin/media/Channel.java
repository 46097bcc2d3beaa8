/*
 * Accepts encoded byte frames with a time for playback, and can be flushed.
 */
package com.pelvalin.media;

public interface Channel {

	void play(byte[] frame, int offset, int size, long time);

	void flush();

}
