package com.pelvalin.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for encoding the video. It uses the system encoders.
 * Supported codecs: H.264
 */
public class VideoEncoder {
	
	public static final int CONFIG_SEND_PERIOD = 3000;
	
	/**
	 * In seconds, as MediaFormat.KEY_I_FRAME_INTERVAL expects.
	 */
	private static final int KEY_FRAME_INTERVAL = 3;
	
	/* Encoder's type of codec */
	private CodecType codecType;
	
	/* Encoder's bitrate */
	private int bitRate;
	
	/* Encoder's frame rate */
	private int frameRate;
	
	/* Collection of incoming video frames */
	private final List<VideoFrame> incomingFrames = new ArrayList<VideoFrame>();
	
	/* The system's video encoder */
	private MediaCodec encoder;
	
	/* Collection of the encoder's input buffers */
	private ByteBuffer[] encoderInputBuffers;
	
	/* Collection of the encoder's output buffers */
	private ByteBuffer[] encoderOutputBuffers;
	
	/* The video width */
	private int width;
	
	/* The video height */
	private int height;
	
	/* The maximum number of frames to enqueue */
	private static final int INCOMING_LIST_SIZE = 3;
	
	/* Buffer used for rotating the frames to send (this avoids creating a new buffer for every frame) */
	private byte[] rotationBuffer;
	
	/* Frame to encode (for processing) */
	private VideoFrame nextFrame;
	
	/* Last encoded configuration frame (contains correct pps/sps) */
	private byte[] configFrame;
	
	/* Flag that indicates if the next frame needs to be rotated */
	private boolean rotate;
	
	/** To identify the type of codec to use for the encoder */
	public static enum CodecType
	{
		/**
		 * MIME type matched by exact string against each encoder's supported types.
		 */
		H264("video/avc");
		
		private final String codecType;
		
		private CodecType(String codecType)
		{
			this.codecType = codecType;
		}
		
		public String toString() {
			return codecType;
		}
	}
	
	public static class EncoderException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public EncoderException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Class constructor
	 * @param codecType The codec type
	 * @param frameRate The encoding frame rate
	 * @param bitRate The encoding bit rate
	 * @throws IllegalArgumentException If the frame rate or the bit rate
	 * are below 1, or if the codec type is null
	 */
	public VideoEncoder(CodecType codecType, int frameRate, int bitRate) throws IllegalArgumentException
	{
		if(frameRate < 1 || bitRate < 1)
			throw new IllegalArgumentException();
		if(codecType == null)
			throw new IllegalArgumentException();
		this.codecType = codecType;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}
	
	/**
	 * Disposes the encoder
	 */
	public synchronized void destroy()
	{
		if(encoder != null)
		{
			try
			{
				encoder.stop();
			}
			catch(Exception e) {}
			try
			{
				encoder.release();
			}
			catch(Exception e) {}
			encoder = null;
			width = 0;
			height = 0;
		}
	}
	
	/**
	 * Encodes the next processable video frame
	 * @return The encoded video frame
	 * @throws EncoderException If the encoder cannot encode a frame
	 * because of an error
	 */
	public synchronized VideoFrame encode() throws EncoderException
	{
		VideoFrame encodedFrame = null;
		try
		{
			// Output is drained before new input is queued, so each call returns at most one
			// encoded frame, possibly from an earlier input.
			encodedFrame = dispatchReadyFrame();
		}
		catch(IllegalStateException e)
		{
			destroy();
			throw new EncoderException(e.getMessage());
		}
		// push only locks incomingFrames, so producers never wait on encoding, which holds this
		// object's lock.
		if(nextFrame == null)
		{
			synchronized(incomingFrames)
			{
				if(!incomingFrames.isEmpty())
				{
					nextFrame = incomingFrames.remove(0);
					rotate = true;
				}
			}
		}
		if(nextFrame != null)
		{
			int frameWidth;
			int frameHeight;
			frameWidth = nextFrame.getWidth();
			frameHeight = nextFrame.getHeight();
			// rotate is true only for a freshly dequeued frame, so a frame waiting for an input
			// buffer is not converted twice.
			if(rotate)
			{
				if(rotationBuffer == null || rotationBuffer.length != frameWidth * frameHeight * 3 / 2)
					rotationBuffer = new byte[frameWidth * frameHeight * 3 / 2];
				// At 90 and 270 degrees the output is transposed and width and height are swapped:
				// a 640x480 frame is encoded as 480x640.
				if(nextFrame.getRotation() == 90)
				{
					nv21ToYuv420Rot90(nextFrame.toArray(), nextFrame.getVideoOffset(), rotationBuffer, frameWidth, frameHeight);
					int oldWidth = frameWidth;
					frameWidth = frameHeight;
					frameHeight = oldWidth;
				}
				else if(nextFrame.getRotation() == 180)
					nv21ToYuv420PlanarRot180(nextFrame.toArray(), nextFrame.getVideoOffset(), rotationBuffer, frameWidth, frameHeight);
				else if(nextFrame.getRotation() == 270)
				{
					nv21ToYuv420Rot270(nextFrame.toArray(), nextFrame.getVideoOffset(), rotationBuffer, frameWidth, frameHeight);
					int oldWidth = frameWidth;
					frameWidth = frameHeight;
					frameHeight = oldWidth;
				}
				else
					nv21ToYuv420Rot0(nextFrame.toArray(), nextFrame.getVideoOffset(), rotationBuffer, frameWidth, frameHeight);
				rotate = false;
			}
			// Any change in the rotated dimensions recreates the encoder at the new size,
			// including the first frame, when both are still 0.
			if(width != frameWidth || height != frameHeight)
			{
				destroy();
				width = frameWidth;
				height = frameHeight;
				try
				{
					encoder = initialize();
					encoderInputBuffers = encoder.getInputBuffers();
					encoderOutputBuffers = encoder.getOutputBuffers();
				}
				catch(EncoderException e)
				{
					// Zeroing the size forces a fresh initialize on the next frame; the current
					// frame is dropped.
					width = 0;
					height = 0;
					nextFrame = null;
					throw e;
				}
			}
			try
			{
				// A zero timeout never blocks; if no input buffer is free, nextFrame is kept
				// already converted and queued on a later call.
				int index = encoder.dequeueInputBuffer(0);
				if(index >= 0)
				{
					((Buffer)encoderInputBuffers[index]).clear();
					// Copies getVideoSize() bytes from rotationBuffer, so pushed data must be
					// exactly width*height*3/2 bytes; for example 640x480 gives 460800.
					encoderInputBuffers[index].put(rotationBuffer, 0, nextFrame.getVideoSize());
					encoder.queueInputBuffer(index, 0, nextFrame.getVideoSize(), nextFrame.getTimestamp() * 1000, 0);
					nextFrame = null;
				}
			}
			catch(IllegalStateException e)
			{
				destroy();
				throw new EncoderException(e.getMessage());
			}
		}
		return encodedFrame;
	}
	
	/**
	 * Pushes a new video frame for encoding
	 * @param videoData The NV21 frame data to encode
	 * @param frameWidth The frame's width
	 * @param frameHeight The frame's height
	 * @param videoRotation The frame's rotation in degrees
	 */
	public void push(byte[] videoData, int frameWidth, int frameHeight, int videoRotation)
	{
		synchronized(incomingFrames)
		{
			// With three frames queued the oldest is dropped, so the encoder always works on the
			// most recent frames and latency stays bounded.
			if(incomingFrames.size() >= INCOMING_LIST_SIZE)
				incomingFrames.remove(0);
			// The raw NV21 bytes are stored after the 5-byte header gap, which is why the
			// conversions read from getVideoOffset().
			incomingFrames.add(new VideoFrame(System.currentTimeMillis(), videoData, 0, videoData.length, frameWidth, frameHeight, videoRotation, false));
		}
	}
	
	/**
	 * Dispatches the encoded video frame, if available
	 * @return The frame
	 * @throws IllegalStateException If the encoder failed to run
	 */
	private VideoFrame dispatchReadyFrame() throws IllegalStateException
	{
		if(encoder == null)
			return null;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		
		// A zero timeout returns at once. On INFO_OUTPUT_BUFFERS_CHANGED the cached array is
		// refreshed so later indices address the new buffers, and nothing is returned. Output
		// timestamps are wall-clock milliseconds times 1000.
		int index = encoder.dequeueOutputBuffer(info, 0);
		if(index >= 0)
		{
			byte[] bytes = new byte[info.size];
			encoderOutputBuffers[index].get(bytes, 0, info.size);
			((Buffer)encoderOutputBuffers[index]).clear();
			encoder.releaseOutputBuffer(index, false);
			// flags is compared for equality, so a buffer carrying more than one flag matches
			// neither branch and is returned as a plain frame.
			if(info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
			{
				// The codec config buffer is kept and prepended to each later sync frame, so every
				// key frame carries it. The config buffer itself is still returned below as a
				// non-key frame.
				configFrame = new byte[info.size];
				System.arraycopy(bytes, 0, configFrame, 0, info.size);
			}
			if(info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME && configFrame != null)
				return new VideoFrame(System.currentTimeMillis() * 1000, configFrame, 0, configFrame.length, bytes, 0, info.size, width, height, 0, true);
			else
				return new VideoFrame(System.currentTimeMillis() * 1000, bytes, 0, info.size, width, height, 0, false);
		}
		else if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			encoderOutputBuffers = encoder.getOutputBuffers();
		return null;
	}
	
	/**
	 * Initializes the encoder before it can be used
	 * @return The configured and started encoder
	 * @throws EncoderException If the encoder cannot be initialized
	 */
	private synchronized MediaCodec initialize() throws EncoderException
	{
		MediaCodec encoder = null;
		MediaCodecInfo codecInfo;
		MediaCodecInfo.CodecCapabilities capabilities;
		String[] types;
		for(int i = 0; i < MediaCodecList.getCodecCount(); i++)
		{
			codecInfo = MediaCodecList.getCodecInfoAt(i);
			if(!codecInfo.isEncoder())
				continue;
			types = codecInfo.getSupportedTypes();
			for(int j = 0; j < types.length; j++)
			{
				if(types[j].equals(codecType.toString()))
				{
					capabilities = codecInfo.getCapabilitiesForType(codecType.toString());
					for(int iC : capabilities.colorFormats)
					{
						// Only semi-planar input formats are accepted, since the conversions below
						// write a full Y plane followed by interleaved U/V pairs. The TI Ducati
						// encoder is taken only when the width is a multiple of 16.
						if((iC == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar || iC == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar || iC == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) && (!"OMX.TI.DUCATI1.VIDEO.H264E".equals(codecInfo.getName()) || width % 16 == 0))
						{
							// Nvidia encoders are skipped unless both dimensions are multiples of
							// 16; for example 640x480 passes, 480x270 does not.
							if(codecInfo.getName().startsWith("OMX.Nvidia.") && (width % 16 != 0 || height % 16 != 0))
								continue;
							// A failure on the first matching codec ends the search with an
							// exception; later codecs are not tried.
							try
							{
								encoder = MediaCodec.createByCodecName(codecInfo.getName());
								MediaFormat format = MediaFormat.createVideoFormat(codecType.toString(), width, height);
								format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
								format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
								format.setInteger(MediaFormat.KEY_COLOR_FORMAT, iC);
								format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL);
								// Stride equal to width and slice height equal to height describe
								// a packed buffer with no row or plane padding, matching the
								// width*height*3/2 bytes written by the conversions.
								format.setInteger(MediaFormat.KEY_STRIDE, width);
								format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
								encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
								encoder.start();
								return encoder;
							}
							catch(Exception e)
							{
								if(encoder != null)
									encoder.release();
								throw new EncoderException("Failed to create encoder: " + e.getMessage());
							}
						}
					}
				}
			}
		}
		throw new EncoderException("No compatible encoder found");
	}
	
	/**
	 * Transforms a single frame in NV21 format to YUV420 format (U/V interleaved) and rotates it 180 degrees
	 * @param input NV21 frame to convert (array data)
	 * @param iOffset The frame's data offset in the byte array
	 * @param output Output array
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return The size of the converted frame
	 */
	private int nv21ToYuv420PlanarRot180(byte[] input, int iOffset, byte[] output, int width, int height)
	{
		int iIndex = 0;
		int frameSize = width * height;
		int iLength = frameSize + frameSize / 2;
		// Rows are copied bottom to top and each row right to left; chroma rows follow the same
		// order, pair by pair, with each V/U pair swapped to U/V.
		for(int j = height - 1; j >= 0; j--)
			for(int i = width - 1; i >= 0; i--)
				output[iIndex++] = input[i + j * width + iOffset];
		int iUV = frameSize;
		for(int j = height / 2 - 1; j >= 0; j--)
			for(int i = width - 2; i >= 0; i -= 2)
			{
				output[iUV++] = input[frameSize + iOffset + i + j * width + 1];
				output[iUV++] = input[frameSize + iOffset + i + j * width];
			}
		return iLength;
	}
	
	/**
	 * Transforms a single frame in NV21 format to YUV420 format (U/V interleaved)
	 * @param input NV21 frame to convert (array data)
	 * @param iOffset The frame's data offset in the byte array
	 * @param output Output array
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return The size of the converted frame
	 */
	private int nv21ToYuv420Rot0(byte[] input, int iOffset, byte[] output, int width, int height)
	{
		int frameSize = width * height;
		int iLength = frameSize + frameSize / 2;
		int iIndex = frameSize;
		System.arraycopy(input, iOffset, output, 0, frameSize);
		// The array index is evaluated before the right-hand side, which already sees the
		// incremented iIndex: output[k] gets input[k+1] (U) and output[k+1] gets input[k] (V).
		while(iIndex < iLength)
		{
			// Swap each V/U pair into U/V order
			output[iIndex++] = input[iOffset + iIndex];
			output[iIndex++] = input[iOffset + iIndex - 2];
		}
		return iLength;
	}
	
	/**
	 * Transforms a single frame in NV21 format to YUV420 format (U/V interleaved) and rotates it 270 degrees
	 * @param input NV21 frame to convert (array data)
	 * @param iOffset The frame's data offset in the byte array
	 * @param output Output array
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return The size of the converted frame
	 */
	private int nv21ToYuv420Rot270(byte[] input, int iOffset, byte[] output, int width, int height)
	{
		int iIndex = 0;
		int frameSize = width * height;
		int iLength = frameSize + frameSize / 2;
		// Output row i is input column i read bottom to top, giving a height-wide, width-tall
		// image; chroma is walked the same way per two-pixel column.
		for(int i = 0; i < width; i++)
			for(int j = height - 1; j >= 0; j--)
				output[iIndex++] = input[i + j * width + iOffset];
		int iUV = frameSize;
		for(int i = 0; i < width; i += 2)
			for(int j = height / 2 - 1; j >= 0; j--)
			{
				output[iUV++] = input[frameSize + iOffset + i + j * width + 1];
				output[iUV++] = input[frameSize + iOffset + i + j * width];
			}
		return iLength;
	}
	
	/**
	 * Transforms a single frame in NV21 format to YUV420 format (U/V interleaved) and rotates it 90 degrees
	 * @param input NV21 frame to convert (array data)
	 * @param iOffset The frame's data offset in the byte array
	 * @param output Output array
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return The size of the converted frame
	 */
	private int nv21ToYuv420Rot90(byte[] input, int iOffset, byte[] output, int width, int height)
	{
		int iIndex = 0;
		int frameSize = width * height;
		int iLength = frameSize + frameSize / 2;
		// Output row k is input column width-1-k read top to bottom. Width must be even, so i is
		// always odd and reads U at i, then V at i-1.
		for(int i = width - 1; i >= 0; i--)
			for(int j = 0; j < height; j++)
				output[iIndex++] = input[i + j * width + iOffset];
		int iUV = frameSize;
		for(int i = width - 1; i >= 0; i -= 2)
			for(int j = 0; j < height / 2; j++)
			{
				output[iUV++] = input[frameSize + iOffset + i + j * width];
				output[iUV++] = input[frameSize + iOffset + i + j * width - 1];
			}
		return iLength;
	}
}
