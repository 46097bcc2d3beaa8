/*
 * Records mono 16-bit PCM from the microphone and hands it to a listener in fixed-size chunks on a
 * background thread. start opens an AudioRecord, turns on the echo canceller when the device has
 * one and launches a CapturerThreadClass loop. pause and resume end and recreate only that loop
 * and keep the recorder open, while stop ends the loop and releases the recorder and the
 * canceller. The lifecycle methods are synchronized and track UNINITIALIZED/INITIALIZED, so start
 * must come before pause, resume and stop, and stop must run before start is called again.
 */
package com.pelvalin.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.pelvalin.logger.Log;

public class AudioCapture {
	private static final String LOG_TAG = "AudioCapture";

	public static interface CaptureListener {
		void onPCM16Frame(final byte[] data, final int offset, final int size);
	}

	public static enum State {
		UNINITIALIZED, INITIALIZED;
	}

	private Thread captureThread;

	private AudioRecord recorder;

	private int recorderBufferSize;

	private int sampleRate;

	/**
	 * Number of bytes requested per read, and so the most a single callback delivers.
	 */
	private int packageSize;

	private CaptureListener captureListener;

	private CapturerThreadClass capturerThreadClass;

	private State state = State.UNINITIALIZED;

	private boolean isPaused;

	private AcousticEchoCanceler echoCanceller;

	public AudioCapture(final int sampleRate, final int durationInMsec,
			final CaptureListener captureListener) throws IllegalArgumentException {
		if (sampleRate < 0 || durationInMsec < 0 || captureListener == null) {
			throw new IllegalArgumentException();
		}

		this.captureListener = captureListener;
		// Each mono 16-bit sample takes two bytes, e.g. 16000 Hz for 20 ms gives 16000*20*2/1000 =
		// 640 bytes per chunk.
		this.packageSize = sampleRate * durationInMsec * 2 / 1000;
		this.sampleRate = sampleRate;
	}

	public synchronized State getState() {
		return this.state;
	}

	public boolean isPaused() {
		return this.isPaused;
	}

	public synchronized void pause() throws IllegalStateException {
		if (state == State.UNINITIALIZED) {
			throw new IllegalStateException("The capture was not initialized");
		}

		if (isPaused) {
			return;
		}

		if (capturerThreadClass == null) {
			return;
		}

		// Because the flag is cleared and the thread then joined, no listener callback runs after
		// pause returns; an interrupted join is ignored.
		capturerThreadClass.setCapturing(false);
		capturerThreadClass = null;


		try {
			captureThread.interrupt();
			captureThread.join();
		} catch (final InterruptedException e) {
		}

		captureThread = null;

		isPaused = true;

	}

	public synchronized void resume() throws IllegalStateException {
		if (state == State.UNINITIALIZED) {
			throw new IllegalStateException("The capture was not initialized");
		}

		if (!isPaused) {
			return;
		}

		if (capturerThreadClass != null) {
			return;
		}

		// A new runnable and thread are needed because a finished Thread cannot be started again;
		// the recorder keeps recording while paused.
		capturerThreadClass = new CapturerThreadClass();
		capturerThreadClass.setCapturing(true);

		captureThread = new Thread(capturerThreadClass);
		captureThread.start();

		isPaused = false;
	}

	public synchronized void start() throws IllegalStateException,
			IllegalArgumentException {

		if (state != State.UNINITIALIZED) {
			throw new IllegalStateException("The capture is already initialized");
		}

		// A zero or negative size means the device rejects this rate with mono 16-bit input, which
		// is reported as an illegal argument.
		recorderBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (recorderBufferSize <= 0) {
			throw new IllegalArgumentException();
		}

		// The IllegalStateException thrown inside this block is caught by the catch below, so a
		// voice-communication recorder that fails to initialize also falls back to the default
		// source; the finally block then checks whichever recorder is left.
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				recorder = null;
				throw new IllegalStateException();
			}
		} catch (final Exception e) {
			// Fall back to the default source when voice communication is not supported
			recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);
		} finally {
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				recorder = null;
				throw new IllegalArgumentException();
			}
		}

		if (AcousticEchoCanceler.isAvailable()) {
			// The canceller is tied to this recorder's audio session and is released in stop.
			echoCanceller = AcousticEchoCanceler.create(recorder.getAudioSessionId());
			if (echoCanceller != null && !echoCanceller.getEnabled()) {
				echoCanceller.setEnabled(true);
			}
		} else {
			Log.e(LOG_TAG, "AcousticEchoCanceler is not available");
		}

		try {
			recorder.startRecording();
		} catch (final Exception e) {
			recorder.release();
			recorder = null;
			throw new IllegalStateException();
		}

		capturerThreadClass = new CapturerThreadClass();
		capturerThreadClass.setCapturing(true);

		captureThread = new Thread(capturerThreadClass);
		captureThread.start();

		// The state changes only after every step has succeeded; if anything earlier throws, it
		// stays UNINITIALIZED and start can be tried again.
		state = State.INITIALIZED;
	}

	public synchronized void stop() throws IllegalStateException {

		if (state == State.UNINITIALIZED) {
			throw new IllegalStateException("The capture is not initialized");
		}

		if (capturerThreadClass != null) {
			capturerThreadClass.setCapturing(false);
			capturerThreadClass = null;

			if (captureThread != null) {
				try {
					captureThread.interrupt();
					captureThread.join();
				} catch (final InterruptedException e) {
				}

				captureThread = null;
			}
		}

		try {
			recorder.stop();
			recorder.release();
			recorder = null;
		} catch (final Exception e) {
			Log.e(LOG_TAG, "Stop error: " + e.getMessage());
		}

		if (echoCanceller != null) {
			echoCanceller.release();
			echoCanceller = null;
		}

		// Clearing isPaused makes the next start begin unpaused; stop after pause skips the join
		// because the loop is already gone.
		recorderBufferSize = 0;
		isPaused = false;

		state = State.UNINITIALIZED;
	}

	private class CapturerThreadClass implements Runnable {
		private boolean capturing;

		public synchronized boolean isCapturing() {
			return capturing;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("Audio capture thread");
			Log.d(LOG_TAG, "Capture thread started");

			// The buffer holds at least packageSize bytes, so each read fits. The same array is
			// reused on every pass, so a listener that keeps the data must copy it before
			// returning.
			final byte[] inBuf = new byte[Math.max(recorderBufferSize, packageSize)];
			while (isCapturing()) {
				int read = recorder.read(inBuf, 0, packageSize);
				// AudioRecord reports errors as zero or negative counts; these are skipped and the
				// loop reads again.
				if (read > 0) {
					captureListener.onPCM16Frame(inBuf, 0, read);
				}
			}

			Log.d(LOG_TAG, "Capture thread finished");
		}

		public synchronized void setCapturing(final boolean capturing) {
			this.capturing = capturing;
		}
	}

}
