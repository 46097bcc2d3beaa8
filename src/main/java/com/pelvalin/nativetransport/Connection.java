/*
 * Runs one TCP connection to a media host and carries many endpoints over it as framed packets.
 * connect opens the socket on the pool, then queues a reader task and a writer task on the same
 * pool, and only then reports onConnect. open must follow a successful connect. An endpoint sits
 * in endPoints at once but joins endPointsByNid only when the host's auth answer reaches
 * onControl, and data is routed in either direction only through that map. Three monitors share
 * the state: endPoints guards both endpoint collections, prioritizer guards the send queue and
 * wakes the writer, and writeLock keeps each packet whole on the stream. disconnect closes the
 * socket, which ends the reader, and the reader then clears every endpoint and calls onDisconnect.
 */
package com.pelvalin.nativetransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One socket to a media host, carrying the endpoints opened on it.
 *
 * <p>
 * Every packet is a 16-byte {@link Header} followed by its payload. Data packets carry the endpoint's nativeId and
 * the chunk's fragment number. Control packets (nativeId 0) carry one UTF-8 command:
 * </p>
 * <ul>
 * <li>{@code auth <eid> <token>} asks the host to accept an endpoint;</li>
 * <li>{@code auth <eid> <nid>} is the host's answer, with the nativeId the endpoint uses from then on;</li>
 * <li>{@code deny <eid>} refuses it;</li>
 * <li>{@code close <nid>} ends an endpoint, in either direction.</li>
 * </ul>
 * <p>
 * A ping is answered with a pong carrying its timestamp. Outgoing chunks are taken from the endpoints in the order
 * of their priority, one chunk a turn.
 * </p>
 */
public class Connection implements EndPoint.Listener {

    /**
     * onConnect and onConnectError come from the pool task that connects; onDisconnect comes from
     * the reader task once its loop ends.
     */
    public interface Listener {

        void onConnect(Connection connection);

        void onConnectError(Connection connection, Exception e);

        void onDisconnect(Connection connection);
    }

    private static final Logger logger = LoggerFactory.getLogger(Connection.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Passed to Socket.connect, so a host that doesn't answer within 10 seconds ends in
     * onConnectError with the timeout exception.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private final ExecutorService threadPool;
    /**
     * Every endpoint opened and not yet closed or denied, accepted or still waiting; its monitor
     * also guards endPointsByNid.
     */
    private final List<EndPoint> endPoints = new ArrayList<>();
    /**
     * Only accepted endpoints, keyed by the nativeId from the host's auth answer.
     */
    private final Map<Integer, EndPoint> endPointsByNid = new HashMap<>();
    private final Prioritizer prioritizer = new Prioritizer();
    /**
     * Held while one header and its payload are written, so the reader's pongs, control commands
     * and the writer's data never interleave.
     */
    private final Object writeLock = new Object();
    private Socket socket;
    private OutputStream out;
    /**
     * Volatile because the connect task and disconnect write it while open and the writer loop
     * read it on other threads.
     */
    private volatile boolean connected;

    public Connection(String host, int port, ExecutorService threadPool) {
        this.host = host;
        this.port = port;
        this.threadPool = threadPool;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Connects on the thread pool and reports the outcome to the listener.
     */
    public void connect(final Listener listener) {
        threadPool.execute(() -> {
            try {
                socket = new Socket();
                // Disables Nagle's algorithm so each small packet leaves at once instead of being
                // held back to be coalesced.
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                out = socket.getOutputStream();
                // Set only after out is assigned, so anything that checks connected finds a stream
                // to write to.
                connected = true;
            } catch (IOException e) {
                logger.error("Cannot connect to " + host + ":" + port + ": " + e);
                listener.onConnectError(this, e);
                return;
            }
            // Each of these two tasks holds a pool thread for as long as the connection lives.
            threadPool.execute(() -> read(listener));
            threadPool.execute(this::write);
            listener.onConnect(this);
        });
    }

    /**
     * Throws IllegalStateException before connect has succeeded. The endpoint has no nativeId yet,
     * so findByEid can still match it when the host answers.
     */
    public EndPoint open(String eid, int priority, EndPoint.Direction direction) throws Exception {
        if (!connected) {
            throw new IllegalStateException("Not connected to " + host + ":" + port);
        }
        EndPoint endPoint = new EndPoint(eid, priority, direction, this);
        synchronized (endPoints) {
            endPoints.add(endPoint);
        }
        return endPoint;
    }

    public boolean contains(EndPoint endPoint) {
        synchronized (endPoints) {
            return endPoints.contains(endPoint);
        }
    }

    public int getEndPointCount() {
        synchronized (endPoints) {
            return endPoints.size();
        }
    }

    /**
     * Tells the host to end the endpoint and forgets it.
     */
    public void close(EndPoint endPoint) {
        // Read before the endpoint is dropped; a negative nid means the host never accepted it, so
        // no close command goes out.
        int nid = endPoint.getNid();
        synchronized (endPoints) {
            endPoints.remove(endPoint);
            endPointsByNid.remove(nid);
        }
        if (nid >= 0) {
            try {
                sendControl("close " + nid);
            } catch (IOException e) {
                logger.warn("Cannot send close for " + nid + ": " + e);
            }
        }
    }

    /**
     * Called by users, by the writer after a failed send and by the reader at its end. Closing the
     * socket makes the reader's readFully throw, and the notify wakes a waiting writer so it sees
     * connected false and returns.
     */
    public void disconnect() {
        connected = false;
        synchronized (prioritizer) {
            prioritizer.notifyAll();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            logger.warn("Closing " + host + ":" + port + ": " + e);
        }
    }

    @Override
    public void onPacketAvailable(int nid, int priority) {
        // An endpoint that is not yet accepted has no nativeId; its chunks wait for onAuth.
        if (nid < 0) {
            return;
        }
        // Adding and notifying under the same monitor the writer waits on means the wake-up can't
        // slip in between its check and its wait.
        synchronized (prioritizer) {
            prioritizer.add(nid, priority);
            prioritizer.notifyAll();
        }
    }

    @Override
    public void sendAuth(String eid, String token) throws IllegalArgumentException, IOException {
        // Commands are split on single spaces, so a space inside a value changes the word count:
        // "auth cam1 a b" has four words and no longer fits the three-word auth form.
        if (eid.contains(" ") || token.contains(" ")) {
            throw new IllegalArgumentException("The endpoint id and token may not hold spaces");
        }
        sendControl("auth " + eid + " " + token);
    }

    private void sendControl(String command) throws IOException {
        byte[] payload = command.getBytes(UTF8);
        // Control packets always go with nativeId 0, fragment 0 and timestamp 0.
        sendPacket(Header.TYPE_CONTROL, 0, 0, 0, payload, payload.length);
    }

    private void sendPacket(byte type, int nid, int fragmentNo, long timestamp, byte[] payload, int length)
            throws IOException {
        Header header = new Header();
        // The header's size field is the payload length, which is how the reader on the other side
        // knows how many bytes follow.
        header.setMisc(Header.VERSION, type, length);
        header.setNid(nid);
        header.setFragmentNo(fragmentNo);
        header.setTimestamp(timestamp);
        synchronized (writeLock) {
            // out stays null until connect succeeds, so a send before that fails here instead of
            // with a NullPointerException.
            if (out == null) {
                throw new IOException("Not connected");
            }
            out.write(header.getHeader());
            out.write(payload, 0, length);
            out.flush();
        }
    }

    /**
     * Sends the queued chunks, highest priority first, one chunk of each endpoint a turn.
     */
    private void write() {
        // Loops until disconnect; each pass takes at most one chunk from the queue and sends it.
        while (connected) {
            int nid;
            EndPoint endPoint;
            Chunk chunk;
            synchronized (prioritizer) {
                // Waits while nothing is queued, which get() signals with a negative nid.
                while (connected && (nid = prioritizer.get()) < 0) {
                    try {
                        prioritizer.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!connected) {
                    return;
                }
                // The && skips the assignment in the loop condition when connected is false, so
                // Java doesn't count nid as assigned there; reading it again here gives the nid to
                // serve.
                nid = prioritizer.get();
                synchronized (endPoints) {
                    endPoint = endPointsByNid.get(nid);
                }
                // The endpoint may have been closed since its nid was queued, and then the lookup
                // gives null.
                chunk = endPoint != null ? endPoint.pop() : null;
                if (chunk == null) {
                    // remove() is used when the endpoint is gone or has nothing left, and
                    // consume() only after a chunk was really popped.
                    prioritizer.remove();
                    continue;
                }
                prioritizer.consume();
            }
            // The socket write happens outside the prioritizer monitor, so a slow send never
            // blocks onPacketAvailable callers.
            try {
                sendPacket(Header.TYPE_DATA, nid, chunk.getFragmentNo(), System.currentTimeMillis(), chunk.array(),
                        chunk.array().length);
            } catch (IOException e) {
                logger.error("Cannot send to " + host + ":" + port + ": " + e);
                // A failed send ends the whole connection, not only this endpoint; the reader then
                // does the cleanup.
                disconnect();
            }
        }
    }

    private void read(Listener listener) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[16];
            while (true) {
                // Blocks until all 16 header bytes arrive; the end of the stream throws
                // EOFException, which leaves the loop.
                in.readFully(head);
                Header header = new Header(head);
                // The header's size decides how much is read, so the next header starts right
                // after this payload, even for ignored types.
                byte[] payload = new byte[header.getSize()];
                in.readFully(payload);
                switch (header.getType()) {
                    case Header.TYPE_DATA:
                        EndPoint endPoint;
                        synchronized (endPoints) {
                            endPoint = endPointsByNid.get(header.getNid());
                        }
                        // Data for a nid that is not accepted, or already closed, is dropped.
                        if (endPoint != null) {
                            endPoint.onData(header.getTimestamp(), payload, 0, payload.length, header.getFragmentNo());
                        }
                        break;
                    case Header.TYPE_CONTROL:
                        onControl(new String(payload, UTF8).split(" "));
                        break;
                    case Header.TYPE_PING:
                        // The pong echoes the ping's payload and timestamp. It is sent from the
                        // reader thread, and writeLock keeps it from splitting a data packet.
                        sendPacket(Header.TYPE_PONG, 0, 0, header.getTimestamp(), payload, payload.length);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            logger.debug("Connection " + host + ":" + port + " ended: " + e);
        }
        // False when disconnect was already called, in which case endpoints are not told
        // NETWORK_ERROR; either way the maps are cleared.
        boolean lost = connected;
        disconnect();
        List<EndPoint> open;
        // Snapshot and clear under the lock, then run the callbacks outside it.
        synchronized (endPoints) {
            open = new ArrayList<>(endPoints);
            endPoints.clear();
            endPointsByNid.clear();
        }
        if (lost) {
            for (EndPoint endPoint : open) {
                endPoint.onClose(EndPoint.CloseReason.NETWORK_ERROR);
            }
        }
        listener.onDisconnect(this);
    }

    /**
     * Chooses the command by its first word and word count. For "auth cam1 7", the waiting
     * endpoint cam1 is mapped to nid 7, told onAuth(7), and its queued chunks are offered to the
     * writer. Any other shape is logged and ignored.
     */
    private void onControl(String[] command) {
        if (command.length == 3 && "auth".equals(command[0])) {
            EndPoint endPoint = findByEid(command[1]);
            if (endPoint != null) {
                int nid = Integer.parseInt(command[2]);
                synchronized (endPoints) {
                    endPointsByNid.put(nid, endPoint);
                }
                endPoint.onAuth(nid);
                // Chunks pushed before the host accepted the endpoint.
                onPacketAvailable(nid, endPoint.getPriority());
            }
        } else if (command.length == 2 && "deny".equals(command[0])) {
            // A denied endpoint never got a nid, so only endPoints needs updating.
            EndPoint endPoint = findByEid(command[1]);
            if (endPoint != null) {
                synchronized (endPoints) {
                    endPoints.remove(endPoint);
                }
                endPoint.onClose(EndPoint.CloseReason.AUTH_ERROR);
            }
        } else if (command.length == 2 && "close".equals(command[0])) {
            EndPoint endPoint;
            synchronized (endPoints) {
                // An unknown nid gives null, and removing null from the list then changes nothing.
                endPoint = endPointsByNid.remove(Integer.parseInt(command[1]));
                endPoints.remove(endPoint);
            }
            if (endPoint != null) {
                endPoint.onClose(EndPoint.CloseReason.BY_COMMAND);
            }
        } else {
            logger.warn("Unknown control command " + java.util.Arrays.toString(command));
        }
    }

    /**
     * Skips endpoints that already have a nid, so a second auth answer for an accepted eid finds
     * nothing unless another endpoint with that eid is still waiting.
     */
    private EndPoint findByEid(String eid) {
        synchronized (endPoints) {
            for (EndPoint endPoint : endPoints) {
                if (endPoint.getEid().equals(eid) && endPoint.getNid() < 0) {
                    return endPoint;
                }
            }
        }
        return null;
    }
}
