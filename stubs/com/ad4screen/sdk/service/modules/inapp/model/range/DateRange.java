// Stand-in for the push SDK's DateRange, which no registry serves: a period between two dates, both included.
package com.ad4screen.sdk.service.modules.inapp.model.range;

import java.util.Date;

public class DateRange
{
    public final Date start;

    public final Date end;

    public DateRange(Date start, Date end)
    {
        this.start = start;
        this.end = end;
    }

    public boolean contains(Date date)
    {
        return !date.before(start) && !date.after(end);
    }
}
