package com.pelvalin.media;

/**
 * Class that represents an encoded video frame.
 * <p>
 * Use {@link #toArray()} to obtain the array of bytes
 * that represent the frame, which include a 5-byte
 * header:
 * </p>
 * <pre>+-------+-------+-------+-------+-------+
 * |Key (1)|    Width (2)  |   Height (2)  |
 * +-------+-------+-------+-------+-------+</pre>
 */
public class VideoFrame {
	
	/* The frame's timestamp */
	private final long timestamp;
	
	/* The size of the video data (without the header) */
	private final int size;
	
	/* Flag that indicates if the frame is a key frame */
	private final boolean isKeyFrame;
	
	/* The video frame's width */
	private final int width;
	
	/* The video frame's height */
	private final int height;
	
	/* The video frame's rotation */
	private final int rotation;
	
	/** Encoded frame data */
	private final byte[] data;
	
	public VideoFrame(long timestamp, byte[] input, int offset, int size, int width, int height, int rot, boolean isKeyFrame) {
		this.timestamp = timestamp;
		this.size = size;
		this.isKeyFrame = isKeyFrame;
		this.width = width;
		this.height = height;
		this.rotation = rot;
		// The first 5 bytes are reserved for the header that toArray fills; the payload starts at
		// getVideoOffset().
		this.data = new byte[size + 5];
		System.arraycopy(input, offset, data, 5, size);
	}
	
	public VideoFrame(long timestamp,
			byte[] inputConfig, int configOffset, int configSize,
			byte[] input, int offset, int size,
			int width, int height, int rot, boolean isKeyFrame) {
		this.timestamp = timestamp;
		// size counts config plus frame bytes; the config block is placed first.
		this.size = configSize + size;
		this.isKeyFrame = isKeyFrame;
		this.width = width;
		this.height = height;
		this.rotation = rot;
		this.data = new byte[this.size + 5];
		System.arraycopy(inputConfig, configOffset, data, 5, configSize);
		System.arraycopy(input, offset, data, configSize + 5, size);
	}
	
	
	/**
	 * Gets the frame's height
	 * @return The height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Gets the frame's rotation
	 * @return The rotation
	 */
	public int getRotation() {
		return rotation;
	}
	
	/**
	 * Gets the size of the encoded frame
	 * @return The encoded frame size
	 */
	public int getSize() {
		// Includes the 5-byte header; getVideoSize excludes it.
		return size + 5;
	}
	
	/**
	 * Gets the frame's timestamp
	 * @return The timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Gets the size of the video data without the header
	 * @return The video data size
	 */
	public int getVideoSize() {
		return size;
	}
	
	/**
	 * Gets the frame's width
	 * @return The width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Indicates if the frame is a key frame
	 * @return true if it's a key frame, false if not
	 */
	public boolean isKeyFrame() {
		return isKeyFrame;
	}
	
	/**
	 * Obtains the byte array representation of the frame
	 * @return The data
	 */
	public byte[] toArray() {
		// The header is rewritten on every call and the internal array itself is returned, so
		// changes made by the caller show up in this frame.
		if(isKeyFrame)
			data[0] = 1;
		else
			data[0] = 0;
		// Width and height are stored big-endian in 16 bits: 640 becomes 0x02 0x80, and values
		// above 65535 lose their high bits.
		data[1] = (byte)(width >> 8 & 0xFF);
		data[2] = (byte)(width & 0xFF);
		data[3] = (byte)(height >> 8 & 0xFF);
		data[4] = (byte)(height & 0xFF);
		return data;
	}

	public int getVideoOffset() {
		return 5;
	}
	
}
