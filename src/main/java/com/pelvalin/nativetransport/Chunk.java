package com.pelvalin.nativetransport;

/**
 * The purpose of this class is to allow data to be split into chunks that
 * are then placed on an outgoing transmission queue.  In the process of
 * adding a <i>chunk</i> to the queue, the contents of the <i>chunk</i> will be
 * copied into a new byte array for storage.
 */
public class Chunk {

    private final byte[] data;

    /**
     * The fragment number of this chunk
     *
     * <p>
     * Non-fragmented data messages will have a value of 0x00 assigned to
     * <code>fragmentNo</code>.  The first chunk in a fragmented message will
     * have value 0x01 assigned to <code>fragmentNo</code> the fragmented
     * chunk values will be incremented by one for each additional chunk.
     * The final fragment in the message will have <code>0xFFFF</code> applied
     * to <code>fragmentNo</code>.
     * </p>
     *
     * <p>
     * The reassembly of data messages at the recipients side specifies
     * that all fragments for a single message must be concatenated in
     * the order they are received.
     * </p>
     */
    private int fragmentNo;
    
    /**
     * Default constructor
     *
     * @param srcData the source byte array to store
     * @param srcOffset the offset in <i>srcData</i> at which point data must
     *        be copied from
     * @param length the number of bytes to copy from <i>srcData</i>
     */
    public Chunk(byte[] srcData, int srcOffset, int length) {
        this.data = new byte[length];
        System.arraycopy(srcData, srcOffset, data, 0, length);
    }

    /**
     * Returns the byte array encapsulated by this <i>Chunk</i> implementation
     *
     * @return <b>byte[]</b> containing raw data
     */
    public byte[] array() {
        return data;
    }

    public int getFragmentNo() {
        return fragmentNo;
    }

    public void setFragmentNo(int fragmentNo) {
        this.fragmentNo = fragmentNo;
    }
    
}
