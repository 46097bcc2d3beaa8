/*
 * Base class for receivers that play one remote media stream. It holds the connection details,
 * player, synchronizer, listener, and the channel and Stream that a subclass creates in start().
 * eos, pause and resume pass straight to that stream and throw IllegalStateException while no
 * stream exists.
 */
package com.pelvalin.mediautils;

import com.pelvalin.media.Channel;
import com.pelvalin.media.Player;
import com.pelvalin.media.Synchronizer;

import java.io.IOException;

abstract public class MediaReceiver {
    /**
     * Every callback carries the receiver and its eid, so one listener can serve several
     * receivers.
     */
    public interface Listener {
        void onError(MediaReceiver receiver, String eid, Exception e);

        void onPause(MediaReceiver mediaReceiver, String eid);

        void onResume(MediaReceiver mediaReceiver, String eid, long pos);

        void onSeek(MediaReceiver mediaReceiver, String eid, long pos);
    }

    protected Channel channel;
    /**
     * Defaults to live. A subclass reads it when it opens its stream (AudioReceiver passes it to
     * Stream.start), so it must be set before start().
     */
    protected boolean startInLive = true;
    protected String eid;
    protected String host;
    protected Listener listener;
    protected Player player;
    protected int port;
    protected Stream stream;
    protected String token;
    protected Synchronizer synchronizer;

    public void eos()
        throws IllegalStateException {
        // A null stream means start() has not run or failed.
        if (stream == null) {
            throw new IllegalStateException();
        }
        stream.eos();
    }

    public String getEid() {
        return eid;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public void pause()
        throws IllegalStateException {
        if (stream == null) {
            throw new IllegalStateException();
        }
        stream.pause();
    }

    public void resume(long pos)
        throws IllegalStateException {
        if (stream == null) {
            throw new IllegalStateException();
        }
        stream.resume(pos);
    }

    public void setStartInLive(boolean startInLive) {
        this.startInLive = startInLive;
    }

    abstract public void start()
        throws IllegalArgumentException, IllegalStateException, IOException;

    abstract public void stop();
}
