/*
 * Collects incoming audio frames and turns them into 16-bit PCM in an AudioRingBuffer for
 * playback. play queues raw frames. The owner then calls decodeIn to feed one queued frame to a
 * MediaCodec decoder and decodeOut to move one decoded buffer into the ring buffer, and pop drains
 * PCM samples from it. PCM16 channels have no decoder, so decodeIn returns false and decodeOut
 * copies a queued frame straight across. The frame list and the ring buffer each have their own
 * lock, apart from the channel monitor that guards codec work, so play and pop do not wait on
 * decoding.
 */
package com.pelvalin.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.musicg.dsp.Resampler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class AudioChannel implements Channel {

	public static class ChannelException extends Exception {
		private static final long serialVersionUID = 1L;

		public ChannelException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * When the queue reaches this many frames, play throws all of them away instead of letting the
	 * queue grow.
	 */
	public static final int BUFFER_QUEUE_SIZE = 20;

	private MediaCodec decoder;

	private ByteBuffer[] decoderInputBuffers;

	private ShortBuffer[] decoderOutputBuffers;

	private AudioPlayer.CodecType codecType;

	private AudioRingBuffer decodeBuffer;

	private final ArrayList<Frame> frames;

	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	/**
	 * True only for codecs other than PCM16, and only once their decoder has started.
	 */
	private boolean needToDecode;

	private Resampler resampler;

	/**
	 * Byte size of the last PCMU or PCMA frame fed to the decoder; decodeOut uses it as the amount
	 * to push, since G.711 carries one byte per sample.
	 */
	private int pcmSize;

	public AudioChannel(AudioPlayer.CodecType codecType, int rate, int channels,
						int bufferSize) throws ChannelException, IllegalArgumentException {

		if (rate < 1 || channels < 1) {
			throw new IllegalArgumentException();
		}

		frames = new ArrayList<>();

		this.codecType = codecType;

		if (codecType != AudioPlayer.CodecType.PCM16) {
			try {
				decoder = MediaCodec.createDecoderByType(codecType.toString());
				MediaFormat format = MediaFormat.createAudioFormat(
						codecType.toString(), rate, channels);
				decoder.configure(format, null, null, 0);
				decoder.start();

				decoderInputBuffers = decoder.getInputBuffers();

				initDecoderOutputBuffers();

				// AMR-WB decodes at 16000 Hz, and decodeOut resamples that output to 8000 Hz.
				if (codecType == AudioPlayer.CodecType.AMR_WB) {
					resampler = new Resampler();
				}
			} catch (Exception e) {
				if (decoder != null) {
					decoder.release();
					decoder = null;
				}
				ChannelException ce = new ChannelException("Failed to initialize audio decoder");
				ce.initCause(e);
				throw ce;
			}

			needToDecode = true;
		}

		decodeBuffer = new AudioRingBuffer(bufferSize);
	}

	public synchronized boolean decodeIn() throws IllegalStateException {
		if (!needToDecode) {
			return false;
		}

		synchronized (frames) {
			if (frames.isEmpty()) {
				return false;
			}

			// With a zero timeout this call does not block; if no input slot is free, the frame
			// stays queued for the next call.
			int index = decoder.dequeueInputBuffer(0);
			if (index >= 0) {
				Frame frame = frames.remove(0);

				((Buffer) decoderInputBuffers[index]).clear();
				decoderInputBuffers[index].put(frame.getData(),
						frame.getOffset(), frame.getSize());
				decoder.queueInputBuffer(index, 0, frame.getSize(),
						frame.getTimestamp(), 0);

				if (codecType == AudioPlayer.CodecType.PCMU || codecType == AudioPlayer.CodecType.PCMA) {
					pcmSize = frame.getSize();
				}

				return true;
			}

		}

		return false;
	}

	public synchronized long decodeOut() throws IllegalStateException {
		if (needToDecode) {
			int index = decoder.dequeueOutputBuffer(info, 0);

			if (index >= 0) {
				if (codecType == AudioPlayer.CodecType.AMR_WB) {
					byte[] buffer = new byte[info.size];
					decoder.getOutputBuffers()[index].get(buffer, 0, info.size);
					// Converts 16-bit samples from 16000 Hz to 8000 Hz; the result is then read as
					// little-endian shorts.
					buffer = resampler.reSample(buffer, 16, 16000, 8000);

					synchronized (decodeBuffer) {
						decodeBuffer.push(ByteBuffer.wrap(buffer).order(
								ByteOrder.LITTLE_ENDIAN).asShortBuffer());
					}
				} else if (codecType == AudioPlayer.CodecType.PCMU
						|| codecType == AudioPlayer.CodecType.PCMA) {
					synchronized (decodeBuffer) {
						decodeBuffer.push(decoderOutputBuffers[index], pcmSize);
					}
				}

				((Buffer) decoderOutputBuffers[index]).rewind();
				decoder.releaseOutputBuffer(index, false);

				return info.presentationTimeUs;
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				initDecoderOutputBuffers();
			}
		} else {
			synchronized (frames) {
				if (frames.isEmpty()) {
					return -1;
				}

				Frame frame = frames.remove(0);
				if (frame != null) {
					// ByteBuffer defaults to big-endian order, so PCM16 frames are read as
					// big-endian samples.
					ShortBuffer buffer = ByteBuffer
							.wrap(frame.getData(), frame.getOffset(),
									frame.getSize()).asShortBuffer();
					decodeBuffer.push(buffer);
					return frame.getTimestamp();
				}
			}
		}

		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelvalin.media.Channel#flush()
	 */
	@Override
	public synchronized void flush() {
		try {
			decoder.flush();
		} catch (Exception e) {

		}

		synchronized (frames) {
			frames.clear();
		}
	}

	public AudioPlayer.CodecType getCodecType() {
		return codecType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelvalin.media.Channel#play(byte[], int, int, long)
	 */
	@Override
	public void play(byte[] buffer, int offset, int size, long stamp) {
		synchronized (frames) {
			frames.add(new Frame(stamp, buffer, offset, size));

			if (frames.size() >= BUFFER_QUEUE_SIZE) {
				frames.clear();
			}

		}
	}

	public int pop(final short[] buffer, final int size) {
		synchronized (decodeBuffer) {
			return decodeBuffer.pop(buffer, size);
		}
	}

	public int pop(final short[] buffer) {
		synchronized (decodeBuffer) {
			return decodeBuffer.pop(buffer);
		}
	}

	public synchronized void stop() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
	}

	private void initDecoderOutputBuffers() {
		ByteBuffer[] buffers = decoder.getOutputBuffers();
		decoderOutputBuffers = new ShortBuffer[buffers.length];

		for (int i = 0; i < buffers.length; i++) {
			decoderOutputBuffers[i] = buffers[i].asShortBuffer();
		}
	}

}
