/*
 * Keeps a fixed-capacity circular queue of 16-bit samples. push appends from a ShortBuffer and,
 * when space runs out, overwrites the oldest samples; the pop methods copy the oldest samples out
 * in order. Stored samples run from data[start] for length samples, wrapping past the array's end
 * to index 0.
 */
package com.pelvalin.media;

import com.pelvalin.logger.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class AudioRingBuffer {

	private static final String LOG_TAG = "AudioRingBuffer";

	private short[] data;
	private int capacity;

	/**
	 * start indexes the oldest sample and length counts stored samples, never above capacity.
	 */
	private int start;
	private int length;

	public AudioRingBuffer(int capacity) throws IllegalArgumentException {
		if (capacity < 1)
			throw new IllegalArgumentException();

		this.capacity = capacity;

		data = new short[capacity];

		start = 0;
		length = 0;
	}

	public void clear() {
		start = 0;
		length = 0;
	}

	public int length() {
		return length;
	}

	/**
	 * Copies at most maxLength samples and returns how many were taken, using two arraycopy steps
	 * when the run wraps. The caller's buffer must hold that many.
	 */
	public int pop(short[] buffer, int maxLength) {
		if (length == 0)
			return 0;

		if (maxLength > length)
			maxLength = length;

		if (start + maxLength <= capacity)
			System.arraycopy(data, start, buffer, 0, maxLength);
		else {
			System.arraycopy(data, start, buffer, 0, capacity - start);
			System.arraycopy(data, 0, buffer, capacity - start, maxLength - capacity + start);
		}

		start += maxLength;
		if (start > capacity)
			start -= capacity;

		length -= maxLength;

		return maxLength;
	}

	/**
	 * Drains everything in one call, so start can go back to 0 without losing order.
	 */
	public int pop(short[] buffer) {
		if (length == 0)
			return 0;

		if (start + length <= capacity)
			System.arraycopy(data, start, buffer, 0, length);
		else {
			System.arraycopy(data, start, buffer, 0, capacity - start);
			System.arraycopy(data, 0, buffer, capacity - start, length - capacity + start);
		}

		start = 0;
		int retVal = length;
		length = 0;

		return retVal;
	}

	public void push(ShortBuffer buffer) {
		push(buffer, buffer.remaining());
	}

	/**
	 * Returns the count written, after clamping it to what the source holds and to capacity.
	 */
	public int push(ShortBuffer buffer, int inputLength) {
		if (inputLength > buffer.remaining())
			inputLength = buffer.remaining();

		if (inputLength > capacity)
			inputLength = capacity;

        int dataWriteStart = start + length;
		if (dataWriteStart >= capacity)
			dataWriteStart -= capacity;

		// Example with capacity 10, start 2, length 8 and 5 new samples: the write starts at index
		// 0, start moves to 5 so the 3 oldest samples are dropped, and length is clamped back to
		// 10.
		if (inputLength > capacity - length && inputLength <= capacity) { // This would cause us to shift the start
			Log.d(LOG_TAG, "Ring buffer drop: SIZE: " + inputLength + " AVAILABLE: " + (capacity - length));
			start = dataWriteStart + inputLength;
			if (start >= capacity)
				start -= capacity;
		}
		else if (inputLength > capacity - length) { // Larger than the whole buffer, so only the last capacity samples are kept
			Log.d(LOG_TAG, "Ring buffer reset");

            start = 0;

            ((Buffer) buffer).position(buffer.position() + inputLength - capacity);

            inputLength = capacity;
		}

		if (dataWriteStart + inputLength <= capacity)
			buffer.get(data, dataWriteStart, inputLength);
		else {
			buffer.get(data, dataWriteStart, capacity - dataWriteStart);
			buffer.get(data, 0, inputLength - capacity + dataWriteStart);
		}

		length += inputLength;
		if (length > capacity)
			length = capacity;

		return inputLength;
	}

}
