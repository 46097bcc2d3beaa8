/*
 * Turns 16-bit mono PCM into encoded frames with MediaCodec, or passes PCM through with its bytes
 * swapped. initialize creates and starts the codec. encodeIn and encodeOut then move data in and
 * out, and finalizeEncoder stops and releases the codec. Both data methods throw until initialize
 * has succeeded. Timestamps are in milliseconds for callers and in microseconds inside the codec.
 * For PCM16, one held buffer takes the codec's place: encodeIn fills it and encodeOut empties it.
 */
package com.pelvalin.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.IllegalSelectorException;

public class AudioEncoder {

	/**
	 * Holds its own copy of the output, so it stays valid after the codec slot is released.
	 */
	public class EncodedFrame {
		private final byte[] data;
		private final long timestamp;

		public EncodedFrame(final int size, final long timestamp) {
			this.data = new byte[size];
			this.timestamp = timestamp;
		}

		public byte[] array() {
			return this.data;
		}

		public int getSize() {
			return this.data.length;
		}

		public long getTimestamp() {
			return this.timestamp;
		}
	}

	public static enum State {
		UNINITIALIZED, INITIALIZED;
	}

	public static enum Type {
		AMR_WB("audio/amr-wb"), PCM16("pcm16");

		private final String codecType;

		Type(final String codecType) {
			this.codecType = codecType;
		}

		@Override
		public String toString() {
			return this.codecType;
		}
	}

	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	private MediaCodec encoder;

	private ByteBuffer[] inputBuffers, outputBuffers;

	private byte[] pcmBuffer;

	private long pcmTime;

	private State state = State.UNINITIALIZED;

	private Type type;
	private int sampleRate;

	public AudioEncoder(final Type type, int sampleRate)
			throws IllegalArgumentException {

        if (type == null || sampleRate <= 0) {
            throw new IllegalArgumentException();
        }

		this.type = type;
		this.sampleRate = sampleRate;
	}

	public synchronized boolean encodeIn(final byte[] buffer, final int offset,
			final int size, final long inputTime, int timeout)
					throws IllegalArgumentException, IllegalStateException {

		if (this.state == State.UNINITIALIZED) {
			throw new IllegalStateException();
		}

		if (buffer == null || offset < 0 || size < 0 || inputTime < 0) {
			throw new IllegalArgumentException();
		}

		if (this.type == Type.PCM16) {
			// Only one PCM16 buffer is held at a time; until encodeOut takes it, further input
			// returns false and is not copied.
			if (this.pcmBuffer == null) {
				this.pcmBuffer = new byte[size];
				this.pcmTime = inputTime;
				System.arraycopy(buffer, offset, this.pcmBuffer, 0, size);
				return true;
			}
		} else {
			// timeout is in milliseconds and MediaCodec expects microseconds, e.g. 20 ms becomes
			// 20000.
			final int index = this.encoder.dequeueInputBuffer(timeout*1000);
			if (index >= 0) {
				((Buffer) this.inputBuffers[index]).clear();
				if (this.inputBuffers[index].remaining() < size) {
					// The dequeued slot is handed back empty before the throw, so the codec keeps
					// all of its input buffers.
					encoder.queueInputBuffer(index, 0, 0, 0, 0);
					throw new IllegalArgumentException("Too big data");
				}

				this.inputBuffers[index].put(buffer, offset, size);
				this.encoder.queueInputBuffer(index, 0, size,
						inputTime*1000, 0);

				return true;
			}
		}

		return false;
	}

	public synchronized EncodedFrame encodeOut(int timeout) throws IllegalStateException {

		if (this.state == State.UNINITIALIZED) {
			throw new IllegalStateException();
		}

		if (this.type == Type.PCM16) {
			if (this.pcmBuffer != null) {
				EncodedFrame frame = new EncodedFrame(this.pcmBuffer.length,
						this.pcmTime);
				final byte[] outBuffer = frame.array();
				System.arraycopy(this.pcmBuffer, 0, outBuffer, 0,
						frame.getSize());

				// Swap the bytes of each 16-bit sample
				for (int i = 0; i < frame.getSize(); i += 2) {
					// Assumes an even length with one byte pair per sample, e.g. 0x12 0x34 becomes
					// 0x34 0x12.
					final byte b = outBuffer[i];
					outBuffer[i] = outBuffer[i + 1];
					outBuffer[i + 1] = b;
				}

				// Emptying the held buffer lets the next encodeIn accept data.
				this.pcmBuffer = null;

				return frame;
			}
		} else {

			final int index = this.encoder.dequeueOutputBuffer(this.info,
					timeout*1000);
			if (index >= 0) {
				final EncodedFrame frame = new EncodedFrame(this.info.size,
						this.info.presentationTimeUs / 1000);
				this.outputBuffers[index].get(frame.array(), 0, this.info.size);
				((Buffer) this.outputBuffers[index]).clear();
				this.encoder.releaseOutputBuffer(index, false);

				return frame;
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The cached array is refreshed and null is returned; the caller polls again.
				this.outputBuffers = this.encoder.getOutputBuffers();
			}
		}

		return null;
	}

	public synchronized boolean finalizeEncoder() throws IllegalStateException {

		if (state == State.UNINITIALIZED) {
			throw new IllegalStateException();
		}

		if (this.type != Type.PCM16) {
			try {
				this.encoder.stop();
				this.encoder.release();
				this.encoder = null;
			} catch (final Exception e) {
				// On failure the state stays INITIALIZED.
				return false;
			}
		}

		this.state = State.UNINITIALIZED;
		return true;
	}

	public synchronized boolean initialize() throws IllegalStateException {

		if (state != State.UNINITIALIZED) {
			throw new IllegalStateException();
		}

		if (this.type != Type.PCM16) {
			try {
				this.encoder = MediaCodec.createEncoderByType(this.type
						.toString());
				MediaFormat format = MediaFormat.createAudioFormat(this.type
                        .toString(), this.sampleRate, 1);
				
				format.setInteger(MediaFormat.KEY_BIT_RATE, 23850);

				this.encoder.configure(format, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
				this.encoder.start();
			} catch (Exception ex) {
				// The partly built codec is released and the state stays UNINITIALIZED, so
				// initialize can be retried.
				if (this.encoder != null) {
					this.encoder.release();
					this.encoder = null;
				}
				return false;
			}
			// The buffer arrays are cached here and indexed by the slot numbers that the codec
			// returns.
			this.inputBuffers = this.encoder.getInputBuffers();
			this.outputBuffers = this.encoder.getOutputBuffers();
		}

		this.state = State.INITIALIZED;

		return true;
	}

}
