package com.pelvalin.nativetransport;

/**
 * Field encoding specifications follow the recommendations set by <a href="http://datatracker.ietf.org/doc/rfc4506/?include_text=1">RFC 4506 - XDR: External Data Representation Standard</a>.
 *
 * <p>
 * (Packet header format is as follows:)
 * <pre>
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |Version|     Type      |             Payload Size              |   First DWord (misc)
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |          NativeID             |         Fragment No.          |   Second DWord
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |                              ...                              |   Third DWord
 *    |          Timestamp (64-bit)                                   |   (through 4th)
 *    |                                                               |
 *    |                                                               |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 * </p>
 *
 * <i>misc contains</i>
 * <ul>
 * <li><b>Version</b> (Version of protocol being used) (4 bits)</li>
 * <li><b>Type</b> (Packet type) (8 bits)</li>
 * <li><i>Payload Size</i> (Size of payload) (20 bits)</li>
 * </ul>
 *
 * <ul>
 * <li>nativeID (1 word)</li>
 * <li>Fragment No. (1 word)</li>
 * <li>Timestamp (4 words)</li>
 * </ul>
 */
class Header {

    /**
     * Holds the version of the protocol which is currently implemented
     */
    public static final byte VERSION		     = 0x00;
    
    /**
     * Holds the value of a <i>control</i> packet.
     */
    public static final byte TYPE_CONTROL            = 0x00;

    /**
     * Holds the value of a <i>data</i> packet.
     */
    public static final byte TYPE_DATA               = 0x01;

    /**
     * Holds the value of a <i>ping</i> packet.
     */
    public static final byte TYPE_PING               = 0x02;
    
    /**
     * Holds the value of a <i>pong</i> packet.
     */
    public static final byte TYPE_PONG               = 0x03;

    private final byte misc[]		= new byte[4];
    private final byte nid[]                    = new byte[2];
    private final byte fragmentNo[]		= new byte[2];
    private final byte timestamp[]	        = new byte[8];

    /**
     * Default constructor
     */
    public Header() {
    }

    /**
     * Constructor
     *
     * @param packet byte data containing all header attributes consisting of
     *               16 bytes of data
     */
    public Header(byte[] packet) {
        System.arraycopy(packet, 0, misc, 0, 4);
        System.arraycopy(packet, 4, nid, 0, 2);
        System.arraycopy(packet, 6, fragmentNo, 0, 2);
        System.arraycopy(packet, 8, timestamp, 0, 8);
    }

    /**
     * Sets the <i>miscellaneous</i> field using the given header values
     *
     * <i>misc</i> consists of the values contained within the following objects:
     *
     * <ul>
     * <li><i>version</i> (4 bits)</li>
     * <li><i>type</i> (8 bits)</li>
     * <li><i>payloadSize</i> (20 bits)</li>
     * </ul>
     *
     * @param version Byte to use as protocol version
     * @param type Byte to use as packet type
     * @param payloadSize Number to use as packet payload size
     * @throws IllegalArgumentException if the version or the payload size
     *         does not fit into its field
     */
    public void setMisc(byte version, byte type, int payloadSize) throws IllegalArgumentException {
        if ((version & 0x000000F0) != 0x00000000) {
            throw new IllegalArgumentException("Invalid version");
        } else if ((payloadSize & 0xFFF00000) != 0x00000000) {
            throw new IllegalArgumentException("Invalid size");
        }
        int s1 = (
                ((version & 0x0000000F) << 28)
                |   ((type & 0x000000FF) << 20)
                |	(payloadSize & 0x000FFFFF)
            );
        byte[] s2 = uIntToBigEndianByteArray(0x00000000FFFFFFFFL & s1);
        System.arraycopy(s2, 0, misc, 0, 4);
    }

    /**
     * Returns the protocol version byte
     *
     * @return <b>byte</b> containing the protocol version identifier
     *         number
     */
    public byte getVersion() {
        long version = bigEndianByteArrayToUInt(misc);
        return ((byte) ((version & 0x00000000F0000000L) >>> 28));
    }

    /**
     * Returns the packet type byte
     *
     * @return <b>byte</b> containing the packet type
     */
    public byte getType() {
        long type = bigEndianByteArrayToUInt(misc);
        return ((byte) ((type & 0x000000000FF00000L) >>> 20));
    }

    /**
     * Returns the size of this packet's payload (max. = 2^20 - 1)
     *
     * @return <b>int</b> containing the payload data size
     */
    public int getSize() {
        long size = bigEndianByteArrayToUInt(misc);
        return ((int)(size & 0x0000000000000FFFFFL));
    }

    public int getNid() {
        return bigEndianByteArrayToUShort(nid);
    }
    
    public void setNid(int nativeId) throws IllegalArgumentException {
        if ((nativeId & 0xFFFF0000) != 0x00000000) {
            throw new IllegalArgumentException("Invalid nid");
        }
        byte value[] = uShortToBigEndianByteArray(nativeId);
        System.arraycopy(value, 0, nid, 0, 2);
    }

    public int getFragmentNo() {
        return bigEndianByteArrayToUShort(fragmentNo);
    }
    
    public void setFragmentNo(int fragNo) throws IllegalArgumentException {
        if ((fragNo & 0xFFFF0000) != 0x00000000) {
            throw new IllegalArgumentException("Invalid fragmentNo");
        }
        byte value[] = uShortToBigEndianByteArray(fragNo);
        System.arraycopy(value, 0, fragmentNo, 0, 2);
    }

    /**
     * Return the timestamp contained within this header
     * 
     * @return <b>long</b> containing the 64-bit timestamp, or -1 if it
     *         cannot be decoded
     */
    public long getTimestamp() {
        long tmp = -1L;
        try {
            tmp = bigEndianByteArrayToULong(timestamp);
        } catch(Exception e){}
        return tmp;
    }
    
    public void setTimestamp(long value) throws IllegalArgumentException {
        byte newValue[] = uLongToBigEndianByteArray(value);
        System.arraycopy(newValue, 0, timestamp, 0, 8);
    }

    /**
     * Returns the actual 8 byte timestamp contained within this header
     * as a <i>byte[]</i>.
     *
     * @return byte[]
     */
    public byte[] getRawTimestamp() {
        return timestamp;
    }

    public byte[] getHeader() {
        byte head[] = new byte[16];
        System.arraycopy(misc, 0, head, 0, 4);
        System.arraycopy(nid, 0, head,  4,  2);
        System.arraycopy(fragmentNo, 0, head,  6,  2);
        System.arraycopy(timestamp, 0, head,  8,  8);
        return head;
    }

    /**
     * Returns hexadecimal representation of attribute values
     *
     * @return <b>String</b> object containing hexadecimal representation
     *         of header
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        byte priArr[] = getHeader();
        for (int i = 0; i < priArr.length; i++) {
            String hexText = Integer.toHexString(0x000000FF & ((int) priArr[i]));
            if (hexText.length() == 1) {
                sb.append('0');
            }
            sb.append(hexText);
            if ((i == 3) || (i == 5) || (i == 7)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    private byte[] uShortToBigEndianByteArray(int value) {
        byte result[];
        int localValue = 0x0000FFFF & value;
        result = new byte[]{
            (byte) (localValue >>> 8),
            (byte) (localValue)
        };
        return result;
    }
    private byte[] uIntToBigEndianByteArray(long value) {
        byte result[];
        long localValue = 0x00000000FFFFFFFFL & value;
        result = new byte[] {
            (byte) (localValue >>> 24),
            (byte) (localValue >>> 16),
            (byte) (localValue >>> 8),
            (byte) (localValue)
        };
        return result;
    }

    private byte[] uLongToBigEndianByteArray(long value) throws IllegalArgumentException {
        if (value < 0) {
            throw new IllegalArgumentException("Input value is to big");
        }
        byte result[];
        result = new byte[] {
            (byte) (value >>> 56),
            (byte) (value >>> 48),
            (byte) (value >>> 40),
            (byte) (value >>> 32),
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) (value)
        };
        return result;
    }

    private int bigEndianByteArrayToUShort(byte[] byteArr) {
        int result;
        int localValue;
        localValue = (byteArr[0] & 0xFF) <<  8
            | (byteArr[1] & 0xFF) <<  0;
        result = (0x0000FFFF & localValue);
        return result;
    }

    private long bigEndianByteArrayToUInt(byte[] byteArr) {
        long result;
        int localValue;
        localValue = (byteArr[0] & 0xFF) << 24
            | (byteArr[1] & 0xFF) << 16
            | (byteArr[2] & 0xFF) <<  8
            | (byteArr[3] & 0xFF) <<  0;
        result = (0x00000000FFFFFFFFL & localValue);
        return result;
    }

    private long bigEndianByteArrayToULong(byte[] byteArr) throws IllegalArgumentException {
        if ((byteArr[0] & 0x80) == 0x80) {
            throw new IllegalArgumentException("Corresponding value is to big");
        }
        long result;
        int localValueMostSig, localValueLeastSig;
        localValueMostSig = (byteArr[0] & 0xFF) << 24
            | (byteArr[1] & 0xFF) << 16
            | (byteArr[2] & 0xFF) <<  8
            | (byteArr[3] & 0xFF) <<  0;
        localValueLeastSig = (byteArr[4] & 0xFF) << 24
            | (byteArr[5] & 0xFF) << 16
            | (byteArr[6] & 0xFF) <<  8
            | (byteArr[7] & 0xFF) <<  0;
        result = ((long)localValueMostSig << 32) | (localValueLeastSig & 0x00000000FFFFFFFFL);
        return result;
    }

}
