/*
 * Formats durations as clock-style text, and calendar moments with the device's locale date and
 * time formats.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("unused")
public class DateTimeUtils {
    static final private String mWithHourFormat = "%02d:%02d:%02d";
    static final private String mWithoutHourFormat = "%02d:%02d";
    static final public int SECS_PER_HOUR = 60 * 60;
    static final public int SECS_PER_MIN = 60;
    static final public int MSECS_PER_SECOND = 1000;
    static final public int MINS_PER_HOUR = 60;

    /**
     * Splits the seconds into hours, minutes and seconds, with hours not wrapped at 24. For
     * example, 3725 gives 1 h, 2 min, 5 s, "01:02:05", while 125 has no hours and gives "02:05".
     */
    public static String formatTimeSpan(long timeSpanInSeconds){
        long remainSeconds = timeSpanInSeconds;
        long hours = remainSeconds / SECS_PER_HOUR;
        remainSeconds = remainSeconds % SECS_PER_HOUR;
        long mins = remainSeconds / SECS_PER_MIN;
        remainSeconds = remainSeconds % SECS_PER_MIN;

        return hours > 0 ? String.format(mWithHourFormat, hours, mins, remainSeconds) : String.format(mWithoutHourFormat, mins, remainSeconds);
    }

    public static String convertSpecifiedDateToString(Context context, GregorianCalendar gregorianSpecifiedDate){
        // The moment formatted is 25,000 ms after the calendar's time, using the device's date
        // format, a space, then its time format.
        Date specifiedDate = new Date(gregorianSpecifiedDate.getTime().getTime() + 25000);
        StringBuilder sb = new StringBuilder();
        sb.append(DateFormat.getDateFormat(context).format(specifiedDate));
        sb.append(" ");
        sb.append(DateFormat.getTimeFormat(context).format(specifiedDate));

        return sb.toString();
    }
}
