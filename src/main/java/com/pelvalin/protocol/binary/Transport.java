/*
 * Wraps at most one NativeTransport for a transport element; setting another replaces it, and the
 * writers emit it as the only child.
 */
package com.pelvalin.protocol.binary;

public class Transport
{
    public static final String KEY_TRANSPORT = "transport";
    private NativeTransport nativeTransport;

    public NativeTransport getNativeTransport()
    {
        return nativeTransport;
    }

    public void setNativeTransport(NativeTransport nativeTransport)
    {
        this.nativeTransport = nativeTransport;
    }
}
