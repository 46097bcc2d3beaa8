/*
 * Runs the app's native transport against a media host on a local socket and checks that a
 * 3000-byte message crosses intact in both directions. The test thread opens an outbound endpoint
 * through the Transport singleton and authenticates it with a token. Once the host grants a
 * network id, the endpoint pushes the message. On its own thread, serve gathers the app's
 * fragments, hands them to one queue and replies with the same bytes split into two fragments. The
 * endpoint's listener puts that reply on a second queue, and each side waits at most ten seconds
 * on its queue.
 */
package com.pelvalin.nativetransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TransportTest {

    /**
     * A media host on this machine: accepts the endpoint, gathers its fragments into one message, hands the
     * message back whole and sends it again as a fragmented reply.
     */
    private static byte[] serve(ServerSocket server, BlockingQueue<byte[]> received) throws Exception {
        // Serves a single connection and returns once one data message is complete; the try block
        // then closes the socket, which ends the exchange.
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            byte[] head = new byte[16];
            while (true) {
                // Every frame is a 16-byte header followed by exactly the header's size in payload
                // bytes, so readFully keeps the stream aligned on frame boundaries.
                in.readFully(head);
                Header header = new Header(head);
                byte[] payload = new byte[header.getSize()];
                in.readFully(payload);
                if (header.getType() == Header.TYPE_CONTROL) {
                    // The control payload is space-separated: "auth", a value echoed back
                    // unchanged, then the token; the reply appends 7, the network id the host
                    // grants.
                    String[] command = new String(payload, StandardCharsets.UTF_8).split(" ");
                    assertEquals("auth", command[0]);
                    assertEquals("token-1", command[2]);
                    send(out, Header.TYPE_CONTROL, 0, 0, ("auth " + command[1] + " 7").getBytes(StandardCharsets.UTF_8));
                } else {
                    // Data frames must carry the granted id 7, so the app may send them only after
                    // it has the auth reply.
                    assertEquals(7, header.getNid());
                    message.write(payload);
                    // Fragment number 65535 or 0 ends the message; the payloads before it are
                    // appended in arrival order.
                    if (header.getFragmentNo() == 65535 || header.getFragmentNo() == 0) {
                        received.add(message.toByteArray());
                        byte[] whole = message.toByteArray();
                        // The reply splits at byte 100: fragment 1 carries bytes 0 to 99 and
                        // fragment 65535 the remaining 2900 of the 3000-byte message.
                        send(out, Header.TYPE_DATA, 7, 1, java.util.Arrays.copyOfRange(whole, 0, 100));
                        send(out, Header.TYPE_DATA, 7, 65535, java.util.Arrays.copyOfRange(whole, 100, whole.length));
                        return whole;
                    }
                }
            }
        }
    }

    private static void send(OutputStream out, byte type, int nid, int fragmentNo, byte[] payload) throws Exception {
        Header header = new Header();
        header.setMisc(Header.VERSION, type, payload.length);
        header.setNid(nid);
        header.setFragmentNo(fragmentNo);
        header.setTimestamp(1234L);
        out.write(header.getHeader());
        out.write(payload);
        out.flush();
    }

    @Test
    public void messageLargerThanAChunkArrivesWholeBothWays() throws Exception {
        final byte[] message = new byte[3000];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(message);
        final BlockingQueue<byte[]> atHost = new ArrayBlockingQueue<>(1);
        final BlockingQueue<byte[]> atApp = new ArrayBlockingQueue<>(1);
        final BlockingQueue<Object> endPoints = new ArrayBlockingQueue<>(1);

        // Port 0 lets the system choose a free port, which getLocalPort reads back for the
        // endpoint.
        try (final ServerSocket server = new ServerSocket(0)) {
            Thread host = new Thread(() -> {
                try {
                    serve(server, atHost);
                } catch (Exception e) {
                    // On a host failure an empty array goes on the queue, so the first assertion
                    // fails at once instead of waiting out its poll.
                    atHost.add(new byte[0]);
                }
            });
            host.start();

            Transport.getInstance().open("127.0.0.1", server.getLocalPort(), "eid-1", 2, EndPoint.Direction.OUTBOUND,
                    new Transport.Listener() {
                        @Override
                        public void onError(Exception e) {
                            endPoints.add(e);
                        }

                        @Override
                        public void onEndPoint(EndPoint endpoint) {
                            endPoints.add(endpoint);
                        }
                    });
            final EndPoint endPoint = (EndPoint) endPoints.poll(10, TimeUnit.SECONDS);
            endPoint.authenticate("token-1", new EndPoint.ReceiveListener() {
                @Override
                public void onAuth(int nid) {
                    // Pushing only after onAuth keeps data frames behind the host's auth reply,
                    // which carries the id the host checks on them.
                    endPoint.push(message, 0, message.length);
                }

                @Override
                public void onData(long timestamp, byte[] data, int offset, int length) {
                    atApp.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
                }

                @Override
                public void onClose(EndPoint.CloseReason reason) {
                }
            });

            // The host's copy shows that the app's fragments were joined; the app's copy shows
            // that the endpoint joined the host's two-fragment reply.
            assertArrayEquals(message, atHost.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(message, atApp.poll(10, TimeUnit.SECONDS));
            assertEquals(7, endPoint.getNid());
            Transport.getInstance().close(endPoint);
        }
    }
}
