/*
 * Stand-in for the cameras and microphones of the devices: it answers their urn:hermess:monitoring and
 * urn:hermess:binary requests for the Component, and serves their streams over the app's native transport on a port
 * of this machine (16-byte frame headers; control packets "auth <eid> <token>" answered "auth <eid> <nid>" or
 * "deny <eid>", and "close <nid>"). The streams are made up: a camera sends encoded-looking video frames (the 5-byte
 * header of key-frame flag, width and height, then a frame counter as payload) 25 times a second, a microphone
 * 20 ms of a 440 Hz tone as 16-bit PCM at 8 kHz. A camera's binary is saved, so an endpoint may start at, or be moved
 * to, a past time; its frames then carry times from there on. An endpoint asked for inbound takes what a caller sends
 * to the binary: its frames and bytes are counted and printed when it closes.
 */
package com.pelvalin.stubs.xmpp;

import com.pelvalin.protocol.binary.EndpointData;
import com.pelvalin.protocol.binary.EndpointIQ;
import com.pelvalin.protocol.binary.NativeTransport;
import com.pelvalin.protocol.binary.Period;
import com.pelvalin.protocol.binary.Range;
import com.pelvalin.protocol.binary.Transport;
import com.pelvalin.protocol.monitoring.CameraData;
import com.pelvalin.protocol.monitoring.CameraIQ;
import com.pelvalin.protocol.monitoring.MicrophoneData;
import com.pelvalin.protocol.monitoring.MicrophoneIQ;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.IQ;

class Media {

    static final String VIDEO_CODEC = "h264";
    static final String AUDIO_CODEC = "pcm16";
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final int VIDEO_FRAME_MS = 40;
    private static final int AUDIO_FRAME_MS = 20;
    private static final int AUDIO_RATE = 8000;
    private static final int MOVE_DELAY_MS = 1000;

    /**
     * A stream the app asked for: the binary it shows, where it starts and the token that opens it.
     */
    static class Stream {
        final String eid = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String bid;
        final boolean video;
        final boolean inbound;
        long frames;
        long bytes;
        volatile long position = -1;
        /** A move asked for: where to, and when it is made (0: none), by the thread that streams. */
        volatile long moveTo;
        volatile long moveAt;
        volatile boolean paused;
        volatile boolean closed;

        Stream(String bid, boolean inbound) {
            this.bid = bid;
            this.video = !bid.endsWith("-audio");
            this.inbound = inbound;
        }
    }

    private final String address;
    private final ServerSocket server;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextNid = new AtomicInteger(1);

    Media(String address) throws IOException {
        this.address = address;
        this.server = new ServerSocket(0, 50, InetAddress.getByName(address));
        Thread acceptor = new Thread(this::accept, "native-transport");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static boolean isCamera(Component.Device device) {
        return device != null && device.features.containsKey("camera");
    }

    static boolean isMicrophone(Component.Device device) {
        return device != null && device.features.containsKey("microphone");
    }

    /**
     * A camera names its binary by quality and itself as the node that pans, tilts and zooms.
     */
    static IQ camera(CameraIQ request, Component.Device device, String domain) {
        CameraData.Quality quality = request.getData().getQuality() != null ? request.getData().getQuality()
                : CameraData.Quality.LOW;
        CameraData data = new CameraData();
        data.setQuality(quality);
        data.setBid(device.jid.split("@")[0] + "-" + quality);
        data.setControlNode(device.jid);
        return new CameraIQ(data);
    }

    static IQ microphone(Component.Device device) {
        MicrophoneData data = new MicrophoneData();
        data.setBid(device.jid.split("@")[0] + "-audio");
        return new MicrophoneIQ(data);
    }

    static boolean isBinary(String bid) {
        return bid.endsWith("-HIGH") || bid.endsWith("-high") || bid.endsWith("-LOW") || bid.endsWith("-low")
                || bid.endsWith("-audio");
    }

    /**
     * The binary's description; BinaryData has no setters, so its element is written here in the shape it reads.
     */
    static IQ binary(final String bid) {
        final boolean video = !bid.endsWith("-audio");
        final String begin = new com.pelvalin.protocol.timestamp.Timestamp(System.currentTimeMillis() - 3600000L).toString();
        return new IQ("binary", "urn:hermess:binary") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("id", bid);
                xml.attribute("type", video ? "video" : "audio");
                xml.attribute("save", String.valueOf(video));
                xml.attribute("closed", "false");
                xml.rightAngleBracket();
                xml.openElement("range");
                xml.halfOpenElement("period").attribute("begin", begin).attribute("end", "live").closeEmptyElement();
                xml.closeElement("range");
                xml.halfOpenElement("parameter").attribute("name", "codec")
                        .attribute("value", video ? VIDEO_CODEC : AUDIO_CODEC).closeEmptyElement();
                return xml;
            }
        };
    }

    /**
     * Creates, moves or ends a stream; a created one is told where to connect and with which token.
     */
    IQ endpoint(EndpointIQ request, String bid) {
        EndpointData asked = request.getData();
        if (asked.getAction() == EndpointData.Action.CREATE) {
            Stream stream = new Stream(bid, asked.getDirection() == EndpointData.Direction.INBOUND);
            stream.position = startOf(asked.getRange());
            streams.put(stream.eid, stream);
            EndpointData answer = new EndpointData();
            answer.setId(stream.eid);
            Transport transport = new Transport();
            transport.setNativeTransport(new NativeTransport(0, stream.video ? 1000 / VIDEO_FRAME_MS : AUDIO_RATE,
                    NativeTransport.Role.INITIATOR, address, server.getLocalPort(), stream.token));
            answer.setTransport(transport);
            return new EndpointIQ(answer);
        }
        Stream stream = streams.get(asked.getId());
        if (stream == null) {
            return null;
        }
        if (asked.getAction() == EndpointData.Action.MODIFY) {
            if (asked.getRange() != null) {
                // Made once the answer is on its way, as a server that seeks its store answers before the frames
                // of the new place come.
                stream.moveTo = startOf(asked.getRange());
                stream.moveAt = System.currentTimeMillis() + MOVE_DELAY_MS;
            }
            if (asked.isPause() != null) {
                stream.paused = asked.isPause();
            }
            return new org.jivesoftware.smack.packet.EmptyResultIQ();
        }
        stream.closed = true;
        streams.remove(stream.eid);
        EndpointData answer = new EndpointData();
        answer.setId(stream.eid);
        answer.setAction(EndpointData.Action.DESTROY);
        return new EndpointIQ(answer);
    }

    /**
     * The first period's begin, or -1 for live.
     */
    private static long startOf(Range range) {
        if (range == null || range.getPeriodList().isEmpty() || range.getPeriodList().get(0).getBegin() == null) {
            return -1;
        }
        Period period = range.getPeriodList().get(0);
        long begin = period.getBegin().toTime();
        return begin == Long.MAX_VALUE ? -1 : begin;
    }

    // ---- the native transport

    private void accept() {
        while (true) {
            try {
                final Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "native-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Map<Integer, Stream> open = new ConcurrentHashMap<>();
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[16];
            while (true) {
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head);
                int misc = header.getInt();
                int type = (misc >>> 20) & 0xFF;
                byte[] payload = new byte[misc & 0xFFFFF];
                in.readFully(payload);
                if (type == 1) {
                    Stream stream = open.get(header.getShort() & 0xFFFF);
                    int fragment = header.getShort() & 0xFFFF;
                    if (stream != null && stream.inbound) {
                        stream.bytes += payload.length;
                        stream.frames += fragment == 0 || fragment == 65535 ? 1 : 0;
                    }
                }
                if (type != 0) {
                    continue;
                }
                String[] command = new String(payload, StandardCharsets.UTF_8).split(" ");
                if (command.length == 3 && "auth".equals(command[0])) {
                    Stream stream = streams.get(command[1]);
                    if (stream == null || !stream.token.equals(command[2])) {
                        send(out, 0, 0, 0, ("deny " + command[1]).getBytes(StandardCharsets.UTF_8));
                        continue;
                    }
                    int nid = nextNid.getAndIncrement();
                    open.put(nid, stream);
                    send(out, 0, 0, 0, ("auth " + stream.eid + " " + nid).getBytes(StandardCharsets.UTF_8));
                    if (stream.inbound) {
                        continue;
                    }
                    Thread streamer = new Thread(() -> stream(out, nid, stream), "stream-" + nid);
                    streamer.setDaemon(true);
                    streamer.start();
                } else if (command.length == 2 && "close".equals(command[0])) {
                    Stream stream = open.remove(Integer.parseInt(command[1]));
                    if (stream != null) {
                        close(stream);
                    }
                }
            }
        } catch (IOException e) {
            for (Stream stream : open.values()) {
                close(stream);
            }
        }
    }

    private void close(Stream stream) {
        stream.closed = true;
        if (stream.inbound) {
            streams.remove(stream.eid);
            System.out.println("Endpoint " + stream.eid + " of " + stream.bid + " received " + stream.frames
                    + " frames, " + stream.bytes + " bytes");
            System.out.flush();
        }
    }

    private void stream(OutputStream out, int nid, Stream stream) {
        long frame = 0;
        long live = -1;
        try {
            while (!stream.closed) {
                int interval = stream.video ? VIDEO_FRAME_MS : AUDIO_FRAME_MS;
                if (stream.moveAt > 0 && System.currentTimeMillis() >= stream.moveAt) {
                    stream.position = stream.moveTo;
                    stream.moveAt = 0;
                }
                if (!stream.paused) {
                    long position = stream.position;
                    long time;
                    if (position < 0) {
                        time = System.currentTimeMillis();
                    } else {
                        time = position;
                        stream.position = position + interval;
                    }
                    if (live >= 0 && time < live) {
                        frame = 0;
                    }
                    live = time;
                    send(out, 1, nid, time * 1000, stream.video ? videoFrame(frame) : toneFrame(frame));
                    frame++;
                }
                Thread.sleep(interval);
            }
        } catch (IOException | InterruptedException e) {
            stream.closed = true;
        }
    }

    private static byte[] videoFrame(long counter) {
        byte[] frame = new byte[5 + 64];
        frame[0] = (byte) (counter % 25 == 0 ? 1 : 0);
        frame[1] = (byte) (VIDEO_WIDTH >> 8);
        frame[2] = (byte) VIDEO_WIDTH;
        frame[3] = (byte) (VIDEO_HEIGHT >> 8);
        frame[4] = (byte) VIDEO_HEIGHT;
        for (int i = 5; i < frame.length; i++) {
            frame[i] = (byte) (counter + i);
        }
        return frame;
    }

    private static byte[] toneFrame(long counter) {
        int samples = AUDIO_RATE * AUDIO_FRAME_MS / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            long n = counter * samples + i;
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n / AUDIO_RATE)));
        }
        return pcm.array();
    }

    private static void send(OutputStream out, int type, int nid, long timestamp, byte[] payload) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        packet.putInt((type & 0xFF) << 20 | payload.length);
        packet.putShort((short) nid);
        packet.putShort((short) 0);
        packet.putLong(timestamp);
        packet.put(payload);
        synchronized (out) {
            out.write(packet.array());
            out.flush();
        }
    }
}
