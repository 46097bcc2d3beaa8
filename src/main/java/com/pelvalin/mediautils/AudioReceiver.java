/*
 * Receives one remote audio stream and plays it through a player channel. start() turns the codec
 * into a format map, asks the player for a channel, wraps that channel in a Stream that is
 * registered with the synchronizer, and opens the stream with the stored host, port, token and
 * eid. Error, pause, resume and seek callbacks from the stream go to the MediaReceiver listener,
 * tagged with this receiver and its eid. Cache, close and start callbacks are ignored. stop()
 * stops the stream, destroys the channel and removes the track.
 */
package com.pelvalin.mediautils;

import com.pelvalin.media.AudioPlayer;
import com.pelvalin.media.Player;
import com.pelvalin.media.Synchronizer;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class AudioReceiver extends MediaReceiver implements Stream.StreamListener {
    private AudioPlayer.CodecType codec;

    public AudioReceiver(
        Player player,
        Synchronizer synchronizer,
        String eid,
        String host,
        int port,
        String token,
        AudioPlayer.CodecType codec,
        Listener listener)
        throws IllegalArgumentException {
        // Every reference argument must be non-null, but port is rejected only when negative, so
        // port 0 is accepted.
        if (   player == null
            || synchronizer == null
            || eid == null
            || host == null
            || port < 0
            || token == null
            || codec == null
            || listener == null) {
            throw new IllegalArgumentException();
        }
        this.player = player;
        this.synchronizer = synchronizer;
        this.eid = eid;
        this.host = host;
        this.port = port;
        this.token = token;
        this.codec = codec;
        this.listener = listener;
    }

    @Override
    public void onError(Stream stream, Exception e) {
        // The receiver is stopped before the listener hears of the error, so the channel and track
        // are already released when onError runs.
        stop();
        listener.onError(this, eid, e);
    }

    @Override
    public void onPause(Stream stream) {
        listener.onPause(this, eid);
    }

    @Override
    public void onResume(Stream stream, long pos) {
        listener.onResume(this, eid, pos);
    }

    @Override
    public void onSeek(Stream stream, long pos) {
        listener.onSeek(this, eid, pos);
    }

    @Override
    public void start()
        throws IllegalArgumentException, IllegalStateException, IOException {
        Map<String, Object> format = new TreeMap<>();
        format.put("key-codec", codec);
        // PCM16, PCMU and PCMA get a key-bitrate of 8000 and AMR_WB gets 16000; any other codec
        // sends only key-codec to createChannel.
        if (codec == AudioPlayer.CodecType.PCM16
            || codec == AudioPlayer.CodecType.PCMU
            || codec == AudioPlayer.CodecType.PCMA) {
            format.put("key-bitrate", 8000);
        } else if (codec == AudioPlayer.CodecType.AMR_WB) {
            format.put("key-bitrate", 16000);
        }
        channel = player.createChannel(format);
        stream = new Stream(channel, this);
        synchronizer.addTrack(stream);
        try {
            stream.start(host, port, token, eid, startInLive);
        } catch (IOException ioe) {
            // If the stream fails to open, the track and channel are undone and stream is nulled,
            // so stop() returns at once and eos, pause and resume throw IllegalStateException.
            synchronizer.removeTrack(stream);
            player.destroyChannel(channel);
            stream = null;
            throw ioe;
        }
    }

    @Override
    public void stop() {
        // A receiver that was never started, or whose start failed, has no stream, so stop() does
        // nothing.
        if (stream == null) {
            return;
        }
        // Each release step has its own try, so a failure in one step does not skip the steps
        // after it.
        try {
            stream.stop();
        } catch (IllegalStateException ise) {
            // ignore
        }
        try {
            player.destroyChannel(channel);
        } catch (IllegalStateException ise) {
            // ignore
        }
        try {
            synchronizer.removeTrack(stream);
        } catch (IllegalArgumentException iae) {
            // ignore
        }
    }

    // Stream.StreamListener interface
    @Override
    public void onCache(Stream stream, int level) {
    }

    @Override
    public void onClose(Stream stream) {
    }

    @Override
    public void onStart(Stream stream) {
    }
}
