/*
 * Keeps the ordered Periods of a range element; the parser appends with addPeriod and the writers
 * iterate getPeriodList in order.
 */
package com.pelvalin.protocol.binary;

import java.util.ArrayList;
import java.util.List;

public class Range
{

    public static final String KEY_RANGE = "range";
    public static final String KEY_BEGIN = "begin";
    public static final String KEY_END = "end";
    private final List<Period> periodList;

    public Range(List<Period> periodList)
    {
        // The list is stored as given, so later adds and removes also change the caller's list.
        this.periodList = periodList;
    }

    public Range()
    {
        periodList = new ArrayList<>();
    }

    public List<Period> getPeriodList()
    {
        return periodList;
    }

    /**
     * Periods match when both bounds are equal by Timestamp.equals; addPeriod does no such check,
     * so duplicates can be stored.
     */
    public boolean hasPeriod(Period period)
    {
        for (Period p : periodList)
        {
            if (p.getBegin().equals(period.getBegin()) && p.getEnd().equals(period.getEnd()))
            {
                return true;
            }
        }
        return false;
    }

    public void addPeriod(Period period)
    {
        periodList.add(period);
    }

    public void removePeriod(Period period)
    {
        for (Period p : periodList)
        {
            if (p.getBegin().equals(period.getBegin()) && p.getEnd().equals(period.getEnd()))
            {
                // Only the first match is removed; returning at once keeps the loop from advancing
                // over the changed list.
                periodList.remove(p);
                return;
            }
        }
    }

}
