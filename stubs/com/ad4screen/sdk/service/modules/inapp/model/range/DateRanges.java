// Stand-in for the push SDK's DateRanges, which no registry serves: lookups over lists of date ranges; a null or
// empty list contains no date.
package com.ad4screen.sdk.service.modules.inapp.model.range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class DateRanges
{
    private DateRanges()
    {
    }

    /**
     * @return true if the date falls in one of the ranges
     */
    public static boolean contains(List<DateRange> ranges, Date date)
    {
        if (ranges != null)
        {
            for (DateRange range : ranges)
            {
                if (range.contains(date))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the earliest date from {@code from} on that is in one of the {@code within} ranges and in none of the
     *         {@code excluded} ones, or null if there is none
     */
    public static Date findNextDate(List<DateRange> within, List<DateRange> excluded, Date from)
    {
        // Such a date is either from itself, the start of a within range, or just after an excluded range ends.
        List<Date> candidates = new ArrayList<Date>();
        candidates.add(from);
        if (within != null)
        {
            for (DateRange range : within)
            {
                if (range.start.after(from))
                {
                    candidates.add(range.start);
                }
            }
        }
        if (excluded != null)
        {
            for (DateRange range : excluded)
            {
                if (!range.end.before(from))
                {
                    candidates.add(new Date(range.end.getTime() + 1));
                }
            }
        }
        Collections.sort(candidates);
        for (Date candidate : candidates)
        {
            if (contains(within, candidate) && !contains(excluded, candidate))
            {
                return candidate;
            }
        }
        return null;
    }
}
