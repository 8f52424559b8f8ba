package pt.rocket.view.utils;

import java.util.Date;

public class DateUtils {

    /**
     * The current date and time, e.g. for when a listing or draft is created.
     */
    public static Date getDateTime() {
        return new Date();
    }
}
