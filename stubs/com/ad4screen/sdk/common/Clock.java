// Stand-in for the push SDK's Clock, which no registry serves: the wall clock the in-app checks read, in epoch
// milliseconds; all three readings come from now().
package com.ad4screen.sdk.common;

import java.util.Date;

public class Clock
{
    public long now()
    {
        return System.currentTimeMillis();
    }

    public long currentTimeMillis()
    {
        return now();
    }

    public Date currentDate()
    {
        return new Date(now());
    }
}
