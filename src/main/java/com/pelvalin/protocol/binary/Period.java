/*
 * One time interval with optional begin and end Timestamps, read from and written as the begin and
 * end attributes of a period element.
 */
package com.pelvalin.protocol.binary;

import com.pelvalin.protocol.timestamp.Timestamp;

public class Period
{
    public static final String KEY_PERIOD = "period";
    public static final String KEY_BEGIN = "begin";
    public static final String KEY_END = "end";
    private Timestamp begin;
    private Timestamp end;

    public Period(Timestamp begin, Timestamp end)
    {
        this.begin = begin;
        this.end = end;
    }

    public Period(String begin, String end)
    {
        // A null string gives a null bound instead of a Timestamp, so an absent attribute stays
        // absent.
        this.begin = begin != null ? new Timestamp(begin) : null;
        this.end = end != null ? new Timestamp(end) : null;
    }

    public Timestamp getBegin()
    {
        return begin;
    }

    public Timestamp getEnd()
    {
        return end;
    }
}
