/*
 * Holds one history entry: an id, a name, a timestamp and one kind of payload chosen by the
 * constructor (a non-empty string, a three-element HSV array, a float, an int or a StringBuilder).
 * Only the suffix can change after construction. equals and hashCode cover every field except the
 * StringBuilder, so two entries that differ only in their builder compare equal.
 */
package com.pelvalin.integratech.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

public class HistoryData
{
    private float[] hsv;
    /**
     * Float.MAX_VALUE and Integer.MAX_VALUE are the defaults when no number of that type was
     * given. A caller that passes MAX_VALUE as the payload produces the same state.
     */
    private float numberFloat = Float.MAX_VALUE;
    private int numberInt = Integer.MAX_VALUE;
    private String id;
    private String name;
    private String suffix;
    private String value;
    private Date timestamp;
    @Nullable
    private StringBuilder stringBuilder;

    /**
     * Performs no checks, but equals and hashCode call methods on id, name and timestamp, so these
     * must be non-null.
     */
    private HistoryData(String id, String name, Date timestamp) throws IllegalArgumentException
    {
        this.name = name;
        this.timestamp = timestamp;
        this.id = id;
    }

    public HistoryData(String id, String name, Date timestamp, String value) throws IllegalArgumentException
    {
        this(id, name, timestamp);

        // TextUtils.isEmpty is true for both null and "", so both are rejected.
        if (TextUtils.isEmpty(value))
        {
            throw new IllegalArgumentException("Incorrect value!");
        }

        this.value = value;
    }

    public HistoryData(String id, String name, Date timestamp, float[] hsv) throws IllegalArgumentException
    {
        this(id, name, timestamp);

        // Requires exactly three components and keeps the caller's array itself, not a copy.
        if (hsv == null || hsv.length != 3)
        {
            throw new IllegalArgumentException("Incorrect hsv array!");
        }

        this.hsv = hsv;
    }

    public HistoryData(String id, String name, Date timestamp, float number) throws IllegalArgumentException
    {
        this(id, name, timestamp);
        numberFloat = number;
    }

    public HistoryData(String id, String name, Date timestamp, int number) throws IllegalArgumentException
    {
        this(id, name, timestamp);
        numberInt = number;
    }

    @Nullable
    public StringBuilder getStringBuilder()
    {
        return stringBuilder;
    }

    public HistoryData(String id, String name, Date timestamp, StringBuilder stringBuilder)
    {
        this(id, name, timestamp);
        if (stringBuilder == null)
        {
            throw new IllegalArgumentException("Invalid data");
        }
        this.stringBuilder = stringBuilder;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof HistoryData))
            return false;

        HistoryData that = (HistoryData) obj;

        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f.
        if (Float.compare(that.numberFloat, numberFloat) != 0) return false;
        if (numberInt != that.numberInt) return false;
        if (!Arrays.equals(hsv, that.hsv)) return false;
        if (!id.equals(that.id)) return false;
        if (!name.equals(that.name)) return false;
        if (suffix != null ? !suffix.equals(that.suffix) : that.suffix != null) return false;
        if (!timestamp.equals(that.timestamp)) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    public float[] getHsv()
    {
        return hsv;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public float getNumberFloat()
    {
        return numberFloat;
    }

    public int getNumberInt()
    {
        return numberInt;
    }

    public String getSuffix()
    {
        return suffix;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public int hashCode()
    {
        int result = Arrays.hashCode(hsv);
        result = 31 * result + id.hashCode();
        result = 31 * result + name.hashCode();
        // Because != treats -0.0f as equal to +0.0f, both zeros hash to 0, and any other value
        // hashes by its bit pattern.
        result = 31 * result + (numberFloat != +0.0f ? Float.floatToIntBits(numberFloat) : 0);
        result = 31 * result + numberInt;
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        result = 31 * result + timestamp.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }
}
