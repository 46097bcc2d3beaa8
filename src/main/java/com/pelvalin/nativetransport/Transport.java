/*
 * Keeps at most one Connection per host and port and hands out EndPoint objects opened on them. An
 * open call first looks for an established connection, then for one still connecting. If there is
 * neither, it creates a Connection, queues the request, and lets the connect callbacks either open
 * every queued endpoint or report the failure to each queued listener. On an established
 * connection the endpoint is opened on the shared thread pool. close removes an endpoint and drops
 * its connection once it holds no endpoints; both collections are only touched while holding the
 * connections monitor.
 */
package com.pelvalin.nativetransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows applications to transfer data over any custom
 * transport.
 *
 * <h3>Basic Usage</h3>
 *
 * <p>
 * Open up a connection (if one doesn't yet exist) and create an
 * {@link EndPoint} instance on it.
 * </p>
 *
 */
public class Transport {

    /**
     * Holds the arguments of one open call until its connection is up, so they can later go to
     * Connection.open and the result or error reaches the caller's own listener.
     */
    private class PendingEndPointInfo {
    
        public final String eid;
        public final int priority;
        public final EndPoint.Direction direction;
        public final Listener listener;

        public PendingEndPointInfo(String eid, int priority, EndPoint.Direction direction, Listener listener) {
            this.eid = eid;
            this.priority = priority;
            this.direction = direction;
            this.listener = listener;
        }

    }

    /**
     * Listener for getting results from call to
     * {@link #open(String, int, String, int, EndPoint.Direction, Listener)}
     */
    public interface Listener {

        /**
         * Indicates that errors occured during any connection routine
         * for a given {@link Connection} object
         *
         * @param e implementation specific error object
         */
        public void onError(Exception e);

        /**
         * Tells listeners that the endpoint has been opened
         */
        public void onEndPoint(EndPoint endpoint);
        
    }
    
    private static final String LOG_TAG = "Transport";
    private static final Logger logger = LoggerFactory.getLogger(Transport.class);
    /**
     * Created eagerly at class load; the constructor is still public, so other instances with
     * their own thread pool can exist beside it.
     */
    private static final Transport self = new Transport();
    /**
     * Connections whose connect has started but not yet been reported, each mapped to the endpoint
     * requests waiting on it; guarded by the connections monitor, not by its own.
     */
    private final Map<Connection, List<PendingEndPointInfo>> pendingConnections;
    /**
     * Established connections only; entries are matched by host string equality and port.
     */
    private final ArrayList<Connection> connections;
    /**
     * Thread pool shared with the connections and used to open endpoints
     * on already established connections.
     */
    private final ExecutorService threadPool;

    /**
     * Default constructor
     */
    public Transport() {
        this.pendingConnections = new HashMap<Connection, List<PendingEndPointInfo>>();
        this.connections = new ArrayList<Connection>();
        this.threadPool = Executors.newCachedThreadPool();
    }
    
    /**
     * @return <b>Transport</b> singleton
     */
    public static Transport getInstance() {
        return self;
    }
    
    /**
     * Opens an endpoint on the connection to the given host, creating the
     * connection if needed.  The result is reported to <i>listener</i>.
     *
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    public void open(String host, int port, String eid, int priority, EndPoint.Direction direction, Listener listener) 
        throws IllegalArgumentException, IllegalStateException {
        // Port 0 passes this check and priority is not checked here at all.
        if (host == null || port < 0 || eid == null || direction == null || listener == null) {
            throw new IllegalArgumentException();
        }
        // Lookup and registration happen in one locked step, so two concurrent opens for the same
        // host and port cannot both create a connection: the second sees the first one's pending
        // entry.
        synchronized (connections) {
            boolean pendingFound = false;
            Connection connection = null;
            for (Connection candidate : connections) {
                if (candidate.getHost().equals(host) && candidate.getPort() == port) {
                    connection = candidate;
                    break;
                }
            }
            // Searched after the established list; a match here marks the request to be queued
            // rather than opened now.
            for (Connection candidate : pendingConnections.keySet()) {
                if (candidate.getHost().equals(host) && candidate.getPort() == port) {
                    pendingFound = true;
                    connection = candidate;
                    break;
                }
            }
            if (connection == null) {
                logger.debug("Creating new connection to " + host + ":" + port);
                connection = new Connection(host, port, threadPool);
                List<PendingEndPointInfo> pendingEndPoints = new ArrayList<PendingEndPointInfo>();
                pendingEndPoints.add(new PendingEndPointInfo(eid, priority, direction, listener));
                // Registered before connect is called, so a callback arriving on another thread
                // already finds the queued request.
                pendingConnections.put(connection, pendingEndPoints);
                connection.connect(new Connection.Listener() {

                    @Override
                    public void onConnectError(Connection connection, Exception e) {
                        synchronized(connections) {
                            // The null check covers a connection no longer in the pending map;
                            // otherwise every queued listener receives the same exception.
                            List<PendingEndPointInfo> pendingEndPoints = pendingConnections.remove(connection);
                            if (pendingEndPoints != null) {
                                for (PendingEndPointInfo pendingEndPoint : pendingEndPoints) {
                                    pendingEndPoint.listener.onError(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDisconnect(Connection connection) {
                        synchronized (connections) {
                            // Only the established list is updated; nothing queued is notified
                            // here.
                            connections.remove(connection);
                        }
                        logger.debug("Connection " + connection.getHost() + ":" + connection.getPort() + " disconnected");
                    }

                    @Override
                    public void onConnect(Connection connection) {
                        logger.debug("Connected to " + connection.getHost() + ":" + connection.getPort());
                        synchronized (connections) {
                            // Taking the connection out of the pending map and adding it to the
                            // established list under one lock means open never finds it in neither
                            // and starts a duplicate. Queued endpoints are opened in order, and a
                            // failure for one goes to its own listener without stopping the rest.
                            List<PendingEndPointInfo> pendingEndPoints = pendingConnections.remove(connection);
                            connections.add(connection);
                            for (PendingEndPointInfo pendingEndPoint : pendingEndPoints) {
                                try {
                                    pendingEndPoint.listener.onEndPoint(connection.open(pendingEndPoint.eid, pendingEndPoint.priority, pendingEndPoint.direction));
                                } catch (Exception e) {
                                    pendingEndPoint.listener.onError(e);
                                }
                            }
                        }
                    }
                });
                logger.debug("Connecting to " + connection.getHost() + ":" + connection.getPort());
            } else if (pendingFound) {
                logger.debug("Reusing an existing pending connection for " + host + ":" + port);
                // Safe to append because onConnect drains this list under the same lock, so the
                // request is either drained with the others or the connection is no longer
                // pending.
                pendingConnections.get(connection).add(new PendingEndPointInfo(eid, priority, direction, listener));
            } else {
                logger.debug("Reusing an existing connection " + host + ":" + port);
                final PendingEndPointInfo newEndPoint = new PendingEndPointInfo(eid, priority, direction, listener);
                final Connection conn = connection;
                // Opening happens on a pool thread, so onEndPoint and onError arrive off the
                // caller's thread.
                threadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            synchronized (connections) {
                                // The connection may have disconnected between scheduling and
                                // running; the request then starts over through open, which can
                                // re-enter this monitor because Java locks are reentrant.
                                if (!connections.contains(conn)) {
                                    Transport.this.open(conn.getHost(), conn.getPort(), newEndPoint.eid, newEndPoint.priority, newEndPoint.direction, newEndPoint.listener);
                                    return;
                                }
                                newEndPoint.listener.onEndPoint(conn.open(newEndPoint.eid, newEndPoint.priority, newEndPoint.direction));
                            }
                        } catch (Exception e) {
                            newEndPoint.listener.onError(e);
                        }
                    }

                });
            }
        }
    }
    
    /**
     * Closes the given endpoint and disconnects its connection once no
     * endpoints are left on it.
     *
     * @param endpoint
     * 
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws UnsupportedOperationException
     */
    public void close(EndPoint endpoint) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
        if (endpoint == null) {
            throw new IllegalArgumentException();
        }
        // Logged at error level, unlike the other messages in this class.
        logger.error("Closing endpoint " + endpoint.getEid() + " thread name: " + Thread.currentThread().toString());
        synchronized (connections) {
            for (Iterator<Connection> it = connections.iterator(); it.hasNext();) {
                Connection connection = it.next();
                // The first connection holding the endpoint handles it, and the method returns
                // after it.
                if (connection.contains(endpoint)) {
                    connection.close(endpoint);
                    logger.debug("Endpoint " + endpoint.getEid() + " closed");
                    // With two endpoints on a connection, closing one leaves a count of 1 and
                    // keeps the connection; closing the other reaches 0, disconnects, and removes
                    // it through the iterator, which avoids a ConcurrentModificationException.
                    if (connection.getEndPointCount() == 0) {
                        logger.debug("Closing connection " + connection.getHost() + ":" + connection.getPort());
                        connection.disconnect();
                        it.remove();
                    }
                    return;
                }
            }
        }
        // Reached only when no established connection holds the endpoint; no exception is thrown.
        logger.debug("The given endpont does not exist");
    }

}
