package com.pelvalin.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mixes every channel into one mono 16-bit AudioTrack. A single player thread does the mixing, and
 * it starts with the first channel.
 */
public class AudioPlayer implements Player, Runnable {

	public enum CodecType {
		PCM16 ("pcm16"),
		AMR_WB ("audio/amr-wb"),
		PCMU ("audio/g711-mlaw"),
		PCMA ("audio/g711-alaw");

		private final String codecType;

		private CodecType(String codecType) {
			this.codecType = codecType;
		}

		@Override
		public String toString() {
			return codecType;
		}

	};

	public enum OutputFormat {
		LOUDSPEAKER ("loudspeaker"),
		PHONE_SPEAKER ("phonespeaker");

		private final String format;

		private OutputFormat(String format) {
			this.format = format;
		}

		@Override
		public String toString() {
			return format;
		}
	}

	/**
	 * Key used in the parameters Map passed to createChannel to specify the codec type.
	 * The value must be an instance of the AudioPlayer.CodecType enum.
	 */
	public static final String KEY_CODEC = "key-codec";

	/**
	 * Key used in the parameters Map passed to createChannel to specify the sample rate of
	 * the channel. The value must be an instance of Integer.
	 */
	public static final String KEY_SAMPLE_RATE = "key-bitrate";

	private static final String LOG_TAG = "AudioPlayer";

	private final List<AudioChannel> audioChannels = new ArrayList<AudioChannel>();

	private OutputFormat outputFormat = OutputFormat.LOUDSPEAKER;

	private boolean isRunning;

	private AudioTrack player;
	private Thread playerThread;

	private int	sampleRate;
	private int	playerBufferSize;
	private int	outputBufferSize;

	/**
	 * playerBufferSize is still 0 here, so this is an empty array until initializePlayer allocates
	 * a real one.
	 */
	private short[] outputBuffer = new short[playerBufferSize];
	private short[] mixerBuffer;
	private int mixerBufferLength;

    /**
     * Create a new audio player with a specific sample rate.
     * @param sampleRate The sample rate of the audio input/output. Must be greater than 0.
     * @throws IllegalArgumentException Thrown in the case that the given sample rate is less than 1.
     */
	public AudioPlayer(int sampleRate) throws IllegalArgumentException {
		if (sampleRate < 1)
			throw new IllegalArgumentException();

		this.sampleRate = sampleRate;
	}

	@Override
	public synchronized Channel createChannel(Map<String, Object> parameters) throws IllegalArgumentException, IllegalStateException {
		AudioChannel audioChannel;

		if (!parameters.containsKey(AudioPlayer.KEY_CODEC) ||
			!parameters.containsKey(AudioPlayer.KEY_SAMPLE_RATE))
			throw new IllegalArgumentException();

		if (!(parameters.get(AudioPlayer.KEY_CODEC) instanceof CodecType) ||
			!(parameters.get(AudioPlayer.KEY_SAMPLE_RATE) instanceof Integer))
			throw new IllegalArgumentException();

		// Must run before the channel is built, because initializePlayer sets outputBufferSize,
		// which sizes the channel. It returns at once if the track already exists.
		initializePlayer();

		try {
			audioChannel = new AudioChannel(
					(CodecType)parameters.get(AudioPlayer.KEY_CODEC),
					(Integer)parameters.get(AudioPlayer.KEY_SAMPLE_RATE), 1, outputBufferSize);
		}
		catch (Exception e) {
			// Any failure while building the channel is reported as a bad argument.
			throw new IllegalArgumentException();
		}

		synchronized (audioChannels) {
			audioChannels.add(audioChannel);
		}

		// Only the first channel starts the thread; later channels join the running loop.
		startPlayerThread();

		return audioChannel;
	}

	@Override
	public synchronized void destroyChannel(Channel channel) throws IllegalArgumentException, IllegalStateException {
		if (!(channel instanceof AudioChannel))
			throw new IllegalArgumentException();

		AudioChannel audioChannel = (AudioChannel)channel;

		boolean doReset = false;
		synchronized (audioChannels) {
			if (audioChannels.contains(audioChannel)) {
				try {
					audioChannel.stop();
				}
				catch (ClassCastException e) {
					throw new IllegalArgumentException();
				}

				audioChannels.remove(audioChannel);

				doReset = audioChannels.isEmpty();
			}
		}

		// finalizePlayer joins the player thread, which takes the audioChannels lock, so it is
		// called only after that lock is released.
		if (doReset)
			finalizePlayer(true);
	}

	public synchronized OutputFormat getOutputFormat() {
		return outputFormat;
	}

	@Override
	public synchronized void reset() {
		finalizePlayer(true);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Audio player thread");
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		Log.d(LOG_TAG, "Player thread started");

		// Each pass drains every channel until neither decodeOut nor decodeIn makes progress. A
		// channel that throws IllegalStateException is dropped from the list.
		while (isRunning) {
			boolean retry;

			synchronized (audioChannels) {
				Iterator<AudioChannel> iter = audioChannels.iterator();
				while (iter.hasNext()) {
					AudioChannel channel = iter.next();

					try {
						do {
							retry = channel.decodeOut() > 0;
							if (channel.decodeIn())
								retry = true;
						} while (retry);
					}
					catch (IllegalStateException e) {
						Log.e(LOG_TAG, "Channel " + channel + " failed on decode");

						channel.stop();
						iter.remove();
					}
				}
			}

			mix();

			// In streaming mode this write blocks until the samples are queued, which paces the
			// loop to the output rate.
			player.write(mixerBuffer, 0, mixerBufferLength);
		}

		Log.d(LOG_TAG, "Player thread finished");
	}

	public synchronized void setMute(boolean mute) {
	}

	/**
	 * Set the output format for the player. If the player is not initialized, the format is
	 * only stored. Otherwise, the player will stop, configure for the new format, and
	 * resume.
	 * @param format The player's output format. This must be {@link OutputFormat#LOUDSPEAKER} or
	 * {@link OutputFormat#PHONE_SPEAKER}
	 * @return True if the operation succeeded, false if the operation did not. A false result
	 * is generated from the player being unable to change the output format while resuming from
	 * playing.
	 */
	public synchronized boolean setOutputFormat(OutputFormat format) {
		if (!isPlayerInitialized()) {
			outputFormat = format;
			return true;
		}

		// Channels are kept; only the thread and the track are released.
		finalizePlayer(false);

		OutputFormat oldFormat = outputFormat;

		outputFormat = format;

		try {
			initializePlayer();
		}
		catch (Exception e) {
			// Fall back to the previous format; a failure with it is not caught.
			outputFormat = oldFormat;

			initializePlayer();
			startPlayerThread();

			return false;
		}

		startPlayerThread();
		return true;
	}

	private void startPlayerThread() {
		synchronized (audioChannels) {
			if (playerThread != null || audioChannels.isEmpty())
				return;
		}

		isRunning = true;
		playerThread = new Thread(this);
		playerThread.start();
	}

	private void finalizePlayer(boolean releaseChannels) {
		// Cleared before the join so the loop in run exits after its current pass.
		isRunning = false;

		if (playerThread != null) {
			playerThread.interrupt();

			try {
				playerThread.join();
			}
			catch (InterruptedException e) {
                Log.e(LOG_TAG, "finalizePlayer: " + Arrays.toString(e.getStackTrace()));
            }

			playerThread = null;
		}

		if (releaseChannels) {
			for (AudioChannel audioChannel : audioChannels)
				audioChannel.stop();

			audioChannels.clear();
		}

		// Zero marks the player as uninitialized for isPlayerInitialized.
		playerBufferSize = 0;

		if (player != null) {
			try {
				// stop throws if the track never played; that is ignored so release still runs.
				player.stop();
			}
			catch (IllegalStateException e) {}

			player.release();
			player = null;
		}
	}

	private void initializePlayer() throws IllegalArgumentException, IllegalStateException {

		if (isPlayerInitialized())
			return;

		playerBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code for an unsupported rate or format.
		if (playerBufferSize <= 0) {
			Log.e(LOG_TAG, "Device doesn't support the given audio configuration");

			playerBufferSize = 0;
			throw new IllegalArgumentException();
		}

		// Fixed size handed to each new AudioChannel, independent of sampleRate.
		outputBufferSize = 8000;

		// Both arrays use the byte count from getMinBufferSize as their sample count.
		mixerBuffer = new short[playerBufferSize];
		outputBuffer = new short[playerBufferSize];

		player = new AudioTrack(
			(outputFormat == OutputFormat.PHONE_SPEAKER ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC),
			sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
			playerBufferSize, AudioTrack.MODE_STREAM);

		// On failure, the reference and size are reset so isPlayerInitialized stays false and a
		// later call retries.
		if (player.getState() != AudioTrack.STATE_INITIALIZED) {
			player.release();
			player = null;
			playerBufferSize = 0;

			throw new IllegalArgumentException();
		}

		try {
			player.play();
		}
		catch (IllegalStateException e) {
			player.release();
			player = null;
			playerBufferSize = 0;

			Log.e(LOG_TAG, "Failed to start player");

			throw e;
		}
	}

	/**
	 * Initialization is tracked by a positive buffer size, not by player being non-null.
	 */
	private boolean isPlayerInitialized() {
		return (playerBufferSize > 0);
	}

	/**
	 * Sums all channels with saturation, e.g. 30000 + 10000 = 40000 clamps to 32767.
	 */
	private void mix() {
		Arrays.fill(mixerBuffer, (short)0);

		synchronized (audioChannels) {
			int length = 0;
			for (AudioChannel channel : audioChannels) {
				length = channel.pop(outputBuffer, outputBuffer.length);

				// With several channels, a short read is padded with silence to the full buffer so
				// every channel covers the same range.
				if (length < outputBuffer.length && audioChannels.size() > 1)  {
					Arrays.fill(outputBuffer, length, outputBuffer.length, (short)0);
					length = outputBuffer.length;
				}

				for (int i = 0; i < length; ++i) {
					int sum = (int)outputBuffer[i] + (int)mixerBuffer[i];

					if (sum > Short.MAX_VALUE)
						mixerBuffer[i] = Short.MAX_VALUE;
					else if (sum < Short.MIN_VALUE)
						mixerBuffer[i] = Short.MIN_VALUE;
					else
						mixerBuffer[i] = (short)sum;
				}
			}

			// Length of the last channel read, or 0 when there are no channels.
			mixerBufferLength = length;
		}
	}

}
