/*
 * Copies a payload behind a 12-byte header, which array() fills with the timestamp as 8 big-endian
 * bytes and the size as 4. getData returns the same array, whose header stays zero until array()
 * runs.
 */
package com.pelvalin.media;

import java.nio.ByteBuffer;

public class Frame {

	private final byte[] data;
	private final int size;
	private final long timestamp;

	public Frame(long timestamp, byte[] array, int offset, int size) {
		data = new byte[8+4+size];

		System.arraycopy(array, offset, data, 8+4, size);

		this.size = size;
		this.timestamp = timestamp;
	}

	public byte[] array() {
		System.arraycopy(ByteBuffer.allocate(8).putLong(timestamp).array(), 0, data, 0, 8);

		System.arraycopy(ByteBuffer.allocate(4).putInt(size).array(), 0, data, 8, 4);

		return data;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getOffset() {
		return 8+4;
	}

}
