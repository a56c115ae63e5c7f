package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date helpers shared by the recents and DateTimeUtils: day comparison and the short time label of a list row. */
public abstract class TimeFormatter {

    protected static Calendar currentCalendar = Calendar.getInstance();

    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** Today: the time of day; otherwise the date. */
    public static String formatMessageTime(long timeMillis, Context context) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        Date date = time.getTime();
        if (isSameDay(time, Calendar.getInstance())) {
            boolean h24 = context == null || DateFormat.is24HourFormat(context);
            return new SimpleDateFormat(h24 ? "HH:mm" : "hh:mm a", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(date);
    }
}
