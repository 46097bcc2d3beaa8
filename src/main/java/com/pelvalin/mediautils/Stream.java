/*
 * Receives timestamped frames from an inbound endpoint and feeds them to a Channel. In LIVE,
 * frames play as they arrive; in REPLAY, they are written to a FileCache that a Track consumer
 * reads through next() and play(). PAUSE is a user pause that drops incoming data. PAUSE_RECEIVING
 * means the cache is full: receiving stops while playback drains the cache. When the buffered time
 * falls to half capacity, resumeIfNeeded asks the listener to resume from lastPause.
 * StreamListener callbacks report cache fill in percent, along with pause, resume, seek, start,
 * close and errors. Most state changes happen under this object's monitor.
 */
package com.pelvalin.mediautils;

import com.pelvalin.base.FileCache;
import com.pelvalin.logger.Log;
import com.pelvalin.media.Channel;
import com.pelvalin.media.Frame;
import com.pelvalin.media.Track;
import com.pelvalin.nativetransport.EndPoint;
import com.pelvalin.nativetransport.Transport;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Stream implements Track, EndPoint.ReceiveListener {
    public interface StreamListener {
        void onCache(Stream stream, int fullness);

        void onClose(Stream stream);

        void onError(Stream stream, Exception e);

        void onPause(Stream stream);

        void onResume(Stream stream, long pos);

        void onSeek(Stream stream, long pos);

        void onStart(Stream stream);
    }

    public enum State {
        STOPPED, LIVE, REPLAY, PAUSE, PAUSE_RECEIVING
    }

    /**
     * Byte size of the file cache.
     */
    public static final int CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Limit on buffered media time; onCache percentages are relative to it, e.g. 5000 buffered
     * reports 25.
     */
    public static final int CACHE_CAPACITY_IN_MILLISECONDS = 20000;
    /**
     * A step between consecutive frame times at or above this is treated as a gap and left out of
     * available.
     */
    public static final int GAP_THRESHOLD = 1000;
    private static final String LOG_TAG = "Stream";

    private Channel channel;
    /**
     * Media time held in the cache: onData adds each step between received frames below
     * GAP_THRESHOLD, and next() subtracts each step between read frames.
     */
    private long available;
    /**
     * Time of the frame prepared by next(), or of the last live frame; -1 when there is none.
     */
    private long cursorTime = -1;
    private FileCache cache;
    private EndPoint endPoint;
    /**
     * Time of the newest frame received; -1 when there is none.
     */
    private long endTime = -1;
    private boolean eos;
    private boolean hasPreparedPackage;
    /**
     * Time from which receiving restarts after a pause. Long.MAX_VALUE means the pause was taken
     * from LIVE, and 0 lets every frame through.
     */
    private long lastPause;
    /**
     * Starts at 8 bytes for the time and size headers and grows to the largest frame read.
     */
    private byte[] preparedData = new byte[8];
    private int preparedDataSize = 0;
    /**
     * While 0 or more, frames later than this time are dropped until one at or before it arrives;
     * that first frame clears it.
     */
    private long seekBackwardTime = -1;
    private StreamListener streamListener;
    private State state = State.STOPPED;
    private TrackListener trackListener;

    public Stream(Channel channel, StreamListener streamListener)
        throws IllegalArgumentException {
        if (channel == null
            || streamListener == null) {
            throw new IllegalArgumentException();
        }
        this.channel = channel;
        this.streamListener = streamListener;
        trackListener
            = new TrackListener() {
                @Override
                public void onPlay(boolean live, long time) {
                }
            };
    }

    @Override
    synchronized public long available() {
        // Outside REPLAY and PAUSE_RECEIVING, or after eos, full capacity is reported so the
        // consumer never waits on this stream.
        if (   state == State.STOPPED
            || state == State.PAUSE
            || state == State.LIVE
            || eos) {
            return CACHE_CAPACITY_IN_MILLISECONDS;
        }
        resumeIfNeeded();
        return available;
    }

    @Override
    synchronized public long cursor() {
        return cursorTime;
    }

    synchronized public void eos() {
        eos = true;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getEid()
        throws IllegalStateException {
        if (endPoint == null) {
            throw new IllegalStateException();
        }
        return endPoint.getEid();
    }

    @Override
    synchronized public long next() {
        // These states serve nothing from the cache, so Long.MAX_VALUE marks no pending frame.
        if (   state == State.STOPPED
            || state == State.PAUSE
            || state == State.LIVE) {
            return Long.MAX_VALUE;
        }
        // A frame already prepared but not played is offered again without reading the cache.
        if (hasPreparedPackage) {
            return cursorTime;
        }
        // An empty read means no more frames: -1 asks the consumer to retry later, and
        // Long.MAX_VALUE after eos means the stream is finished.
        if (cache.get(preparedData, 0, 8) == 0) {
            hasPreparedPackage = false;
            if (eos) {
                return Long.MAX_VALUE;
            }
            return -1;
        }
        long prevTime = cursorTime;
        // Each record is read as an 8-byte time, a 4-byte payload size, then the payload, reusing
        // the same buffer.
        cursorTime = ByteBuffer.wrap(preparedData, 0, Long.BYTES).getLong();
        cache.get(preparedData, 0, Integer.BYTES);
        preparedDataSize = ByteBuffer.wrap(preparedData, 0, Integer.BYTES).getInt();
        if (preparedDataSize > preparedData.length) {
            preparedData = new byte[preparedDataSize];
        }
        cache.get(preparedData, 0, preparedDataSize);
        // Skipped for the first frame after a reset, where prevTime is -1. Example: 1000 then 1020
        // subtracts 20, while 1000 then 6000 is a gap and subtracts nothing.
        if (prevTime > 0) {
            long avail = cursorTime - prevTime;
            if (avail < GAP_THRESHOLD) {
                available -= avail;
            }
        }
        resumeIfNeeded();
        // Percent of capacity, e.g. 10000 buffered gives 10000*100/20000 = 50.
        streamListener.onCache(this, (int)(available * 100) / CACHE_CAPACITY_IN_MILLISECONDS);
        hasPreparedPackage = true;
        return cursorTime;
    }

    @Override
    public void onAuth(int nid) {
        streamListener.onStart(this);
    }

    @Override
    public void onClose(EndPoint.CloseReason reason) {
        // BY_COMMAND closes come from stop(), which has already reset everything. Other closes
        // reset here, but only an auth failure is reported as an error.
        if (reason != EndPoint.CloseReason.BY_COMMAND) {
            synchronized (this) {
                resetState();
                state = State.STOPPED;
            }
            if (reason == EndPoint.CloseReason.AUTH_ERROR) {
                streamListener.onError(this, new Exception("Authentication failed -> investigate"));
            }
        }
    }

    @Override
    public void onData(long time, byte[] data, int offset, int length) {
        synchronized (this) {
            // Timestamps are divided by 1000 into the unit used by cursorTime, endTime and the
            // thresholds.
            time /= 1000;
            // A frame with the same time as the newest one is moved 1 later, e.g. two frames at
            // 5000 become 5000 and 5001.
            if (time == endTime) {
                ++time;
            }
            if (   state == State.PAUSE
                || state == State.PAUSE_RECEIVING) {
                return;
            }
            // Outside LIVE, frames older than the pause point were cached before the pause, so
            // they are dropped.
            if (   state != State.LIVE
                && time < lastPause) {
                return;
            }
            if (seekBackwardTime >= 0 && time > seekBackwardTime) {
                return;
            }
            if (seekBackwardTime >= 0) {
                seekBackwardTime = -1;
            }
            if (state == State.LIVE) {
                endTime = time;
                cursorTime = time;
                channel.play(data, offset, length, time);
                trackListener.onPlay(true, time);
            } else if (state == State.REPLAY) {
                byte[] packet = new Frame(time, data, offset, length).array();
                // The first frame after a reset sets both cursor and end time. An earlier frame
                // moves them back, which keeps avail below from going negative.
                if (cursorTime < 0 || cursorTime > time) {
                    cursorTime = time;
                }
                if (endTime < 0 || endTime > time) {
                    endTime = time;
                }
                // Example: endTime 1000 and a frame at 1020 add 20 ms; a frame at 3000 is a gap
                // and adds nothing.
                long avail = time - endTime;
                if (avail < GAP_THRESHOLD) {
                    available += avail;
                }
                // When the cache is over capacity or refuses the push, this frame is not stored.
                // lastPause keeps the newest cached time, and resumeIfNeeded later asks for data
                // from that point.
                if (available < CACHE_CAPACITY_IN_MILLISECONDS && cache.push(packet, 0, packet.length)) {
                    endTime = time;
                    streamListener.onCache(this, (int)(available * 100) / CACHE_CAPACITY_IN_MILLISECONDS);
                } else {
                    Log.d(LOG_TAG, "Cache is full, pausing the data receiving...");
                    lastPause = endTime;
                    state = State.PAUSE_RECEIVING;
                    streamListener.onPause(this);
                }
            }
        }
    }

    @Override
    synchronized public void pause() {
        // From REPLAY or PAUSE_RECEIVING the cache is discarded and the pause point is the newest
        // received time. From LIVE, Long.MAX_VALUE marks that resume should return to live.
        if (   state == State.STOPPED
            || state == State.PAUSE) {
            return;
        } else if (   state == State.REPLAY
                   || state == State.PAUSE_RECEIVING) {
            lastPause = endTime;
            clearCache();
            streamListener.onCache(this, 0);
        } else if (state == State.LIVE) {
            lastPause = Long.MAX_VALUE;
        }
        state = State.PAUSE;
        dropPreparedFrame();
        seekBackwardTime = -1;
        cursorTime = -1;
        endTime = -1;
        available = 0;
        streamListener.onPause(this);
    }

    @Override
    synchronized public boolean play() {
        if (hasPreparedPackage) {
            // Sends the frame prepared by next() with the current wall-clock time and clears it.
            // Without a prior successful next() it returns false and plays nothing.
            channel.play(preparedData, 0, preparedDataSize, System.currentTimeMillis());
            trackListener.onPlay(false, cursorTime);
            hasPreparedPackage = false;
            return true;
        }
        return false;
    }

    @Override
    synchronized public void resume(long time) {
        // Only a PAUSE is resumed. A negative time means resume where the pause left off;
        // Long.MAX_VALUE, or a negative time after a live pause, goes back to LIVE.
        if (state == State.PAUSE) {
            if (   (time < 0 && lastPause == Long.MAX_VALUE)
                || time == Long.MAX_VALUE) {
                state = State.LIVE;
                streamListener.onResume(this, Long.MAX_VALUE);
            } else {
                try {
                    cache = new FileCache(CACHE_SIZE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to create the cache " + e.getMessage());
                    // Without a cache the stream falls back to LIVE. The error is reported on a
                    // new thread, so the listener is not called while this monitor is held.
                    state = State.LIVE;
                    new Thread(
                        new Runnable() {
                            @Override public void run() {
                                streamListener.onError(Stream.this, e);
                            }
                        })
                        .start();
                    return;
                }
                state = State.REPLAY;
                // An explicit start time sets lastPause to 0, so onData's older-than-pause filter
                // lets every frame through.
                if (time >= 0) {
                    lastPause = 0;
                    streamListener.onResume(this, time);
                } else {
                    streamListener.onResume(this, lastPause);
                }
            }
        }
    }

    @Override
    synchronized public void seek(long pos)
        throws IllegalArgumentException {
        // Long.MAX_VALUE means seek to live; any other non-negative position means replay from
        // that point.
        if (pos < 0) {
            throw new IllegalArgumentException();
        }
        if (state == State.STOPPED || state == State.PAUSE) {
            Log.d(LOG_TAG, "Skipping seek operation ignored in state " + state);
            return;
        }
        if (state == State.PAUSE_RECEIVING) {
            if (pos == Long.MAX_VALUE) {
                Log.d(LOG_TAG, "Seek from pause to live");
                clearCache();
                seekBackwardTime = -1;
                state = State.LIVE;
            } else {
                // For a backward seek, frames newer than the last one received are ignored until
                // data at or before that time arrives. A forward seek needs no filter.
                if (pos < endTime) {
                    Log.d(LOG_TAG, "Seek from pause backward");
                    seekBackwardTime = endTime;
                } else {
                    Log.d(LOG_TAG, "Seek from pause forward");
                    seekBackwardTime = -1;
                }
                // createCache has already set STOPPED and reported the error, so the shared reset
                // below is skipped.
                if (!createCache()) {
                    return;
                }
                state = State.REPLAY;
            }
        } else if (state == State.LIVE) {
            if (pos == Long.MAX_VALUE) {
                Log.d(LOG_TAG, "Seek from live to live");
                return;
            } else {
                Log.d(LOG_TAG, "Seek from live to replay");
                if (!createCache()) {
                    return;
                }
                // Any seek from live is filtered like a backward seek, since live frames newer
                // than endTime may still arrive.
                this.seekBackwardTime = endTime;
                state = State.REPLAY;
            }
        } else if (state == State.REPLAY) {
            if (pos == Long.MAX_VALUE) {
                Log.d(LOG_TAG, "Seek from replay to live");
                clearCache();
                seekBackwardTime = -1;
                state = State.LIVE;
            } else {
                if (pos < endTime) {
                    Log.d(LOG_TAG, "Seek from replay backward");
                    seekBackwardTime = endTime;
                } else {
                    Log.d(LOG_TAG, "Seek from replay forward");
                    seekBackwardTime = -1;
                }
                if (!createCache()) {
                    return;
                }
            }
        }
        // Every seek that gets this far resets the timing, empties the channel and reports the new
        // position, so playback starts fresh from pos.
        dropPreparedFrame();
        lastPause = 0;
        cursorTime = -1;
        endTime = -1;
        available = 0;
        streamListener.onCache(this, 0);
        eos = false;
        channel.flush();
        streamListener.onSeek(this, pos);
    }

    @Override
    public void setTrackListener(TrackListener listener) {
        // Replaces the no-op listener set in the constructor.
        this.trackListener = listener;
    }

    synchronized public void start(String host, int port, String token, String eid, boolean live)
        throws IllegalArgumentException, IOException {
        // A non-STOPPED stream throws IllegalStateException. A replay start whose cache cannot be
        // created returns without opening the endpoint, and the error comes from createCache's
        // thread.
        if (state != State.STOPPED) {
            throw new IllegalStateException();
        }
        if (live) {
            state = State.LIVE;
        } else {
            if (!createCache()) {
                return;
            }
            state = State.REPLAY;
        }
        // The endpoint arrives later through this anonymous listener; until it authenticates,
        // endPoint stays null and getEid() throws.
        Transport.getInstance().open(
            host,
            port,
            eid,
            0,
            EndPoint.Direction.INBOUND,
            new Transport.Listener() {
                @Override
                public void onEndPoint(EndPoint endPoint) {
                    // An endpoint that arrives after stop() is closed, as stop() had none to close.
                    // It is closed outside this stream's lock, which onData takes.
                    boolean stopped;
                    synchronized (Stream.this) {
                        stopped = state == State.STOPPED;
                    }
                    if (stopped) {
                        Transport.getInstance().close(endPoint);
                        return;
                    }
                    try {
                        endPoint.authenticate(
                            token,
                            Stream.this);
                        Stream.this.endPoint = endPoint;
                    } catch (IOException ioe) {
                        synchronized (Stream.this) {
                            state = State.STOPPED;
                        }
                        streamListener.onError(Stream.this, ioe);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // The Transport could not open the endpoint, so the stream returns to STOPPED
                    // and start() may be called again.
                    synchronized (Stream.this) {
                        state = State.STOPPED;
                    }
                    streamListener.onError(Stream.this, e);
                }
            });
    }

    synchronized public void stop()
        throws IllegalStateException {
        if (state == State.STOPPED) {
            throw new IllegalStateException();
        }
        // STOPPED is set and the state reset at once, under this lock, so a start() or seek()
        // that follows keeps its own cache. Closing this endpoint and onClose follow on a new
        // thread.
        state = State.STOPPED;
        final EndPoint stoppedEndPoint = endPoint;
        resetState();
        new Thread(
            new Runnable() {
                @Override public void run() {
                    Thread.currentThread().setName("Transport stopper thread");
                    try {
                        Transport.getInstance().close(stoppedEndPoint);
                    } catch (IllegalArgumentException iae) {
                        Log.e(LOG_TAG, "[stop] IllegalArgumentException: " + iae.getMessage());
                    } catch (Exception e) {
                        streamListener.onError(Stream.this, e);
                    }
                    streamListener.onClose(Stream.this);
                    Thread.currentThread().interrupt();
                }
            })
            .start();
    }

    /**
     * Does nothing when there is no cache.
     */
    private void clearCache() {
        if (cache != null) {
            cache.free();
            cache = null;
        }
    }

    private boolean createCache()
        throws IllegalStateException {
        // Frees any previous cache first. On failure it resets the state to STOPPED, so next()
        // reads no missing cache, and reports the error from a new thread; callers then return.
        clearCache();
        try {
            cache = new FileCache(Stream.CACHE_SIZE);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to create the cache " + e.getMessage());
            resetState();
            state = State.STOPPED;
            new Thread(
                new Runnable() {
                    @Override public void run() {
                        streamListener.onError(Stream.this, e);
                    }
                })
                .start();
            return false;
        }
        return true;
    }

    /**
     * Makes the next call to next() read a fresh record from the cache.
     */
    private void dropPreparedFrame() {
        hasPreparedPackage = false;
        preparedDataSize = 0;
    }

    /**
     * Leaves state, available and lastPause untouched; every caller sets the state itself.
     */
    private void resetState() {
        endPoint = null;
        clearCache();
        dropPreparedFrame();
        seekBackwardTime = -1;
        endTime = -1;
        cursorTime = -1;
        eos = false;
    }

    private void resumeIfNeeded() {
        // Triggers once the buffer falls to half capacity or less, e.g. 9980 ms of 20000.
        // Receiving then restarts from lastPause in REPLAY. A listener exception is logged, so the
        // consumer's next() or available() call still completes.
        if (   !eos
            && (   state == State.PAUSE
                || state == State.PAUSE_RECEIVING)
            && available <= (CACHE_CAPACITY_IN_MILLISECONDS / 2)) {
            state = State.REPLAY;
            Log.d(LOG_TAG, "The cache is getting empty, resuming the data receiving...");
            try {
                streamListener.onResume(this, lastPause);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onResume callback exception: " + e.getMessage());
            }
        }
    }
}
