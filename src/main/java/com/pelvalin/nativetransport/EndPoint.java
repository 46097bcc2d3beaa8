package com.pelvalin.nativetransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint on a native transport connection.  Outgoing data is queued
 * with {@link #push(byte[], int, int)} and taken off the queue with
 * {@link #pop()}.
 */
public class EndPoint {
    
    public interface Listener {

        /**
         * Used by the <i>EndPoint</i> instance in order to notify its listener
         * that a <i>Chunk</i> is now available to be popped off of its
         * internal buffer.
         *
         * @param nid the nativeId of the <i>EndPoint</i> that has a
         *        packet available to be read
         * @param priority the priority of the <i>EndPoint</i>
         */
        public void onPacketAvailable(int nid, int priority);

        /**
         * Called to request that an authentication for the given endpoint
         * is sent.
         *
         * @param eid unique endpoint ID
         * @param token extra string
         * 
         * @throws IllegalArgumentException
         */
        public void sendAuth(String eid, String token) throws IllegalArgumentException, IOException;

    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }
    
    public interface ReceiveListener {
        
        /**
         * Called whenever an authentication attempt was successful
         */
        public void onAuth(int nid);
        
        /**
         * Called once data has been completely received
         *
         * <p>
         * <i>data</i> is reused by the caller so you should not assume
         * that the data in <i>data</i> will be retained after
         * this call.
         * </p>
         *
         * @param timestamp The timestamp assigned to the packet.
         * @param data Incoming packet data
         * @param offset Incoming packet offset
         * @param length Incoming packet length
         */
        public void onData(long timestamp, byte[] data, int offset, int length);
        
        /**
         * Gets called whenever a close command was received or an error occured
         * 
         * @param reason 
         */
        public void onClose(CloseReason reason);
        
    }
    
    public interface SendListener {
        
        /**
         * Gets called whenever data can be provided to a parent 
         * {@link EndPoint} object
         */
        public void onSend();
        
    }
    
    /**
     * Whether the remote host has confirmed the authentication of this
     * endpoint.
     */
    private boolean authenticated;
    
    /**
     * The listener that receives data for this specific endpoint.
     */
    private ReceiveListener receiveListener;
    
    private final List<Chunk> outList = new ArrayList<Chunk>();
    private final List<Chunk> tmpList = new ArrayList<Chunk>();
    private final List<SendListener> sendListeners = new ArrayList<SendListener>();
    private int nid                 = -1;
    private int chunkSize           = 1024;
    private int receiveBufferIndex  = 0;
    private byte[] receiveBuffer    = new byte[131072];
    private String eid;
    private int priority;
    private Direction direction;
    private Listener listener;
   
    /**
     * Creates a new <i>EndPoint</i> object that may be used to transmit
     * and/or receive data via a native transport
     *
     * @param eid Specifies a unique endpoint ID to be used.
     * @param priority Specifies the priority number (0 to 4) to assign to a
     *        new transmission buffer.  Useful in cases where important data
     *        needs to be transmitted ahead of less important data.
     * @param direction The <i>direction</i> in which data is intended to flow.
     *
     * @param listener The <i>Listener</i> that is notified about outgoing data
     *        and authentication requests
     *
     * @throws IllegalArgumentException is thrown if any argument does not
     *         conform to it's intended usage
     */
    public EndPoint(String eid, int priority, Direction direction, Listener listener) throws IllegalArgumentException {
        if (eid == null || direction == null || priority < 0 || priority > 4 || listener == null) {
            throw new IllegalArgumentException();
        }
        this.eid = eid;
        this.priority = priority;
        this.direction = direction;
        this.listener = listener;
    }
    
    /**
     * Sets the listener that handles incoming data for this end point and
     * requests authentication.
     *
     * @param token extra string to be used if addtional authentication credentials are required.
     *
     * @param receiveListener <i>ReceiveListener</i> implementation that is responsible
     *        for handling incoming data
     * 
     * @throws IllegalArgumentException if any argument is null
     */
    public void authenticate(String token, ReceiveListener receiveListener) throws IllegalArgumentException, IOException {
        if (token == null || receiveListener == null) {
            throw new IllegalArgumentException();
        }
        this.receiveListener = receiveListener;
        listener.sendAuth(eid, token);
    }
    
    /**
     * Returns an endpoint ID
     *
     * @return <b>String</b> containing the endpoint ID
     */
    public String getEid() {
        return eid;
    }
    
    /**
     * Returns nativeId of this end point
     *
     * @return <b>int</b> containing nativeId, or -1 if not yet authenticated
     */
    public synchronized int getNid() {
        return nid;
    }

    /**
     * Returns end point priority
     * 
     * @return <b>int</b> value that represents a priority level
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Gets the chunk size 
     * 
     * @return <b>int</b> value containing the max.
     *  chunk size in bytes
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Sets the max chunk size for each new data buffer copy
     *
     * <p>
     * Outgoing data is broken into chunks based on this value.
     * </p>
     *
     * @param chunkSize the max number of bytes that each chunk may contain
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Returns the data <i>Direction</i> that this
     * <i>EndPoint</i> instance implements
     *
     * @return the direction
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * Adds a <i>SendListener</i> implementation to this <i>EndPoint</i> instance
     *
     * <p>
     * If this endpoint is already authenticated, the listener is notified
     * right away.
     * </p>
     *
     * @param listener <i>SendListener</i> implementation that is notified
     *        whenever this instance can accept data to be transmitted
     *
     * @throws IllegalArgumentException if <i>listener</i> is null
     */
    public void addSendListener(SendListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (sendListeners) {
            sendListeners.add(listener);
            if (authenticated) {
                listener.onSend();
            }
        }
    }

    /**
     * Removes a <i>SendListener</i> implementation from this <i>EndPoint</i>
     * instance
     *
     * @param listener <i>SendListener</i> implementation to remove from
     *        this <i>Endpoint</i> instance
     * 
     * @throws IllegalArgumentException if <i>listener</i> is not found
     */
    public void removeSendListener(SendListener listener) throws IllegalArgumentException {
        synchronized (sendListeners) {
            if (!sendListeners.contains(listener)) {
                throw new IllegalArgumentException();
            }
            sendListeners.remove(listener);
        }
    }

    public void removeSendListeners() {
        synchronized (sendListeners) {
            sendListeners.clear();
        }
    }

    /**
     * Checks whether this <i>EndPoint</i> instance is
     * <i>authenticated</i>
     *
     * @return <b>true</b> if it is authenticated, <b>false</b> otherwise
     */
    public synchronized boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Tells this end point that the remote host has completed it's
     * authentication routine
     *
     * @param nid the nativeId to assign to this endpoint
     */
    public synchronized void onAuth(int nid) {
        authenticated = true;
        this.nid = nid;
        receiveListener.onAuth(nid);
        synchronized (sendListeners) {
            for (SendListener sendListener : sendListeners) {
                sendListener.onSend();
            }
        }
    }

    /** 
     * Tells this end point that data for it has been received
     *
     * @param timestamp the timestamp assigned to this data packet
     * @param data the data for this packet
     * @param offset the offest at which data starts
     * @param length the number of bytes for this data packet
     * @param fragmentNo 0 for unfragmented data, 1 for the first fragment,
     *        65535 for the last fragment and 65534 to discard a partial message
     */
    public void onData(long timestamp, byte[] data, int offset, int length, int fragmentNo) {
        if (fragmentNo == 0) {
            receiveListener.onData(timestamp, data, offset, length);
        } else if (fragmentNo == 65534) {
            receiveBufferIndex = 0;
        } else {
            if (fragmentNo == 1) {
                receiveBufferIndex = 0;
            }
            if (receiveBufferIndex + length > receiveBuffer.length) {
                byte[] tmpBuffer = new byte[receiveBufferIndex + length];
                System.arraycopy(receiveBuffer, 0, tmpBuffer, 0, receiveBufferIndex);
                receiveBuffer = tmpBuffer;
            }
            System.arraycopy(data, offset, receiveBuffer, receiveBufferIndex, length);
            receiveBufferIndex += length;
            if (fragmentNo == 65535) {
                receiveListener.onData(timestamp, receiveBuffer, 0, receiveBufferIndex);
                receiveBufferIndex = 0;
            }
        }
    }
    
    /**
     * Tells this instance that this endpoint has been closed
     */
    public void onClose(CloseReason cr) {
        receiveListener.onClose(cr);
    }
    
    /**
     * Returns the chunk at the head of the queue
     *
     * <p>
     * This operation will remove the chunk from the outgoing queue.
     * </p>
     *
     * @return <b>Chunk</b> containing data to be written to some
     *         destination host, or null if the queue is empty
     */
    public Chunk pop() {
        boolean callListeners = false;
        Chunk chunk = null;
        synchronized (outList) {
            if (outList.size() > 0) {
                chunk = outList.remove(0);
                callListeners = (outList.size() == 0);
            }
        }
        if (callListeners) {
            synchronized (sendListeners) {
                for (SendListener sendListener : sendListeners) {
                    sendListener.onSend();
                }
            }
        }
        return chunk;
    }
    
    /**
     * Copies data into this <i>EndPoint</i> instance for transmission
     *
     * <p>
     * Data is placed in a buffer <i>List</i>
     * </p>
     *
     * @param data the data buffer to copy from
     * @param offset the offset in <i>data</i> to start reading from
     * @param length the number of bytes to copy from <i>data</i>
     *
     * @throws IllegalArgumentException if any of the arguments are invalid or
     *         out of range
     */
    public void push(byte[] data, int offset, int length) throws IllegalArgumentException {
            if (offset < 0 || length <= 0 || data == null) {
                throw new IllegalArgumentException();
            }
            synchronized (tmpList) {
            int lengthRead;
            int chunkSize = this.chunkSize;
            do {
                lengthRead = Math.min(length, chunkSize);
                Chunk chunk = new Chunk(data, offset, lengthRead);
                tmpList.add(chunk);
                offset += lengthRead;
                length -= lengthRead;
            } while (length > 0);
            if (tmpList.size() == 1) {
                tmpList.get(0).setFragmentNo(0);
            } else {
                for (int i = 0; i < tmpList.size() - 1; ++i) {
                    tmpList.get(i).setFragmentNo(i + 1);
                }
                tmpList.get(tmpList.size() - 1).setFragmentNo(65535);
            }
            synchronized (outList) {
                outList.addAll(tmpList);
            }
            tmpList.clear();
            }
            listener.onPacketAvailable(nid, priority);
    }

    public enum CloseReason {
        NETWORK_ERROR,
        BY_COMMAND,
        AUTH_ERROR
    }
    
}
