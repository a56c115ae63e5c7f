/*
 * Turns timestamps and durations into display strings. Most methods build a SimpleDateFormat in
 * the default locale on each call and choose 12- or 24-hour patterns from the system TIME_12_24
 * setting. Day-relative labels compare the time with the current moment and with a point 24 hours
 * earlier, using isSameDay inherited from TimeFormatter. Their words come from string resources
 * through the application context. formatRelativeDate also writes to two static calendars and an
 * inherited currentCalendar, so its calls share that state; the other methods use only local
 * objects.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.util.TimeFormatter;
import com.simusamobi.voip.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils extends TimeFormatter {

    /**
     * Scratch calendars for formatRelativeDate, reset on every call to now and to 24 hours ago.
     * They carry nothing between calls, but calls made at the same time share them.
     */
    private static Calendar currentCalendar2 = Calendar.getInstance();
    private static Calendar yesterdayCalendar2 = new GregorianCalendar();

    /**
     * Reads the localized word from resources through the application context.
     */
    public static String getYesterdayLabel() {
        return ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
    }
    
    /**
     * Chooses among three cases: the same day as now gives the time; the same day as 24 hours ago
     * gives yesterday; anything else gives the date, plus the time when it is less than 30 days
     * old. With todayDateOnly true, the resource words are dropped and only the time, the
     * lower-cased yesterday label or the date is returned. For example, a time 10 days ago with
     * todayDateOnly false gives the prefix, the "on" word, dd/MM/yy, the "at" word and the time.
     * At 40 days ago the time part is left out.
     */
    public static String formatLastOnline(Calendar lastOnlineCal, boolean todayDateOnly) {
        Calendar currentCalendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        // Only the exact value "12" selects the hh:mm a pattern; null (setting unset) or any other
        // value gives HH:mm.
        String strTimeFormat = Settings.System.getString(ZangiApplication.getContext().getContentResolver(), Settings.System.TIME_12_24);
        DateFormat timeFormat = null;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        Calendar yesterdayCalendar = new GregorianCalendar();
        // A point exactly 24 hours before now; comparing it with isSameDay picks out the previous
        // calendar day.
        yesterdayCalendar.setTime(new Date(currentCalendar.getTimeInMillis() - 24*60*60*1000));

        String result = "";
        if (isSameDay(lastOnlineCal, currentCalendar)){
            if (todayDateOnly) {
                result = String.format("%s",timeFormat.format(lastOnlineCal.getTime()));    
            } else {
                result = String.format("%s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.at_), timeFormat.format(lastOnlineCal.getTime()));
            }
            
        }else if (isSameDay(lastOnlineCal, yesterdayCalendar)) {	
            if (todayDateOnly) {
                result = getYesterdayLabel().toLowerCase();
            } else {
                result = String.format("%s %s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), getYesterdayLabel().toLowerCase(), ZangiMainApplication.getContext().getResources().getString(R.string.at),timeFormat.format(lastOnlineCal.getTime()));
            }
        }else{
        	long currentDate = currentCalendar.getTime().getTime();
    		long comperedDate=lastOnlineCal.getTime().getTime();
    	    long delta = currentDate-comperedDate;
    	    // 2,592,000,000 ms is 30 × 24 × 3600 × 1000, i.e. 30 days. The l suffix makes the
    	    // literal a long, since the value is beyond int range. A future time that is not today
    	    // gives a negative delta and so takes the under-30-days branch.
    	    long month=2592000000l;
    	    if(delta>=month){
    	    	if (todayDateOnly) {
    	    		result = String.format("%s", dateFormat.format(lastOnlineCal.getTime()));
    	    	}else{
    	    		result = String.format("%s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.on), dateFormat.format(lastOnlineCal.getTime()));
    	    	}
    	    }else{
    	    	if (todayDateOnly) {
    	    		result = String.format("%s",dateFormat.format(lastOnlineCal.getTime()));        
    	    	}else{
    	    		result = String.format("%s %s %s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.on), dateFormat.format(lastOnlineCal.getTime()), ZangiMainApplication.getContext().getResources().getString(R.string.at),timeFormat.format(lastOnlineCal.getTime()));
    	    	}
    	    }
        }
        
        return result;
    }
    
    /**
     * Any time at least six days away, in either direction because of Math.abs, gets dd.MM.yy.
     * Closer times get today, yesterday or a weekday name. For example, three days ago gives the
     * weekday and seven days ago gives the short date.
     */
    public static String formatRelativeDate(final long timeInMillis) {

        long currentTime = System.currentTimeMillis();
        GregorianCalendar timeCalendar = new GregorianCalendar();
        timeCalendar.setTime(new Date(timeInMillis));
        
        currentCalendar2.setTimeInMillis(currentTime);
        yesterdayCalendar2.setTime(new Date(currentTime - 24*60*60*1000));
        

        String result = "";
        // The product is computed in int as 518,400,000, which is still below Integer.MAX_VALUE,
        // so it does not overflow.
        if (Math.abs(currentTime - timeInMillis) >= 24*60*60*1000*6) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            result = simpleDateFormat.format(timeCalendar.getTime());
        } else {
            // Here the inherited currentCalendar holds the target time, not the current time; it
            // is used only to read the weekday below.
            currentCalendar.setTimeInMillis(timeInMillis);
            if (isSameDay(timeCalendar, currentCalendar2)){
                result = ZangiMainApplication.getContext().getResources().getString(R.string.day_today);
            }else if (isSameDay(timeCalendar, yesterdayCalendar2)) {
                result = ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
            } else {
                int dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
                result = getWeekdayName(currentCalendar, dayOfWeek);
            }
        }
        return result;
    }
    
    /**
     * Full month name, two-digit day and four-digit year in the default locale. Unlike the methods
     * below, it adds no trailing space.
     */
    public static String formatLongDate(long timeInMillis) {
    	Date date = new Date(timeInMillis);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        String msgDate = simpleDateFormat.format(date);
        return msgDate;
    }
    
    /**
     * The 24-hour output includes seconds and the 12-hour output does not; a trailing space is
     * appended in both cases. For example, 14:05:09 gives "14:05:09 ", or "02:05 " plus the
     * locale's period marker and a space.
     */
    public static String formatTime(long timeInMillis, Context context) {
        Date date = new Date(timeInMillis);
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        DateFormat sdf = null;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }
        String msgDate = sdf.format(date);
        return msgDate + " ";
    }

    /**
     * The hour is read through a separate "HH" formatter; the flag am is true from 12:00 onward
     * and selects "PM" below. The result otherwise follows the same 12/24 choice as formatTime,
     * without seconds.
     */
    public static String formatTimeWithPeriod(long timeInMillis, Context context) {
        Date date = new Date(timeInMillis);
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        SimpleDateFormat get24Hour = new SimpleDateFormat("HH");
        String time = get24Hour.format(timeInMillis);
        int hour = Integer.valueOf(time);
        boolean am = hour >= 12;
        DateFormat sdf = null;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        String msgDate = sdf.format(date);

        String resultTime = msgDate + " ";
        // Only output longer than 10 characters, including the trailing space, is rewritten.
        // "02:05 PM " is 9 characters and is returned unchanged. A 12-hour string with a longer
        // period marker has everything after the first space replaced by an ASCII AM or PM chosen
        // from the hour. HH:mm output such as "14:05 " never exceeds 10 characters.
        if (resultTime.length() > 10) {
            String r[] = resultTime.split(" ");
            String output = null;
            if (am) {
                output = r[0] + " " + "PM" + " ";
            } else {
                output = r[0] + " " + "AM" + " ";
            }
            return output;
        }

        return msgDate + " ";
    }

    /**
     * DateFormat.format(Object) takes the long as a Number of milliseconds. The same 12/24 rule as
     * above picks the pattern, and a trailing space is appended.
     */
    public static String formatDateTime(long timeInMillis, Context context) {
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        DateFormat sdf = null;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            sdf = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        }
        String msgDate = sdf.format(timeInMillis);
        return msgDate + " ";
    }

    /**
     * Date only, as dd/MM/yy in the default locale, followed by a space.
     */
    public static String formatShortDate(long timeInMillis) {
        DateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        String msgDate = sdf.format(timeInMillis);
        return msgDate + " ";
    }

    /**
     * Maps Calendar.SUNDAY through SATURDAY to localized names; only dayOfWeek decides the result,
     * and any other value returns "".
     */
    public static String getWeekdayName(Calendar cal, int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_sunday);
            case Calendar.MONDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_monday);
            case Calendar.TUESDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_tuesday);
            case Calendar.WEDNESDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_wednesday);
            case Calendar.THURSDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_thursday);
            case Calendar.FRIDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_friday);
            case Calendar.SATURDAY :
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_saturday);

            default :
                break;
        }
        return "";
    }
    
    /**
     * Splits the value with integer division and pads each part to two digits; hours appear only
     * when they are above zero. For example, 3,725,000 ms gives "01:02:05" and 65,000 ms gives
     * "01:05". Hours do not wrap at 24, and three-digit hours are left as they are.
     */
    public static String formatDuration(long elapsedMillis) {
        int seconds = (int) ((elapsedMillis / 1000)  % 60) ;
        int minutes = (int) (((elapsedMillis / 1000) % 3600) / 60);
        int hours   = (int) ((elapsedMillis / 1000) / 3600);
        
        String sSeconds = Integer.toString(seconds);
        String sMinutes = Integer.toString(minutes);
        String sHours   = Integer.toString(hours);
        
        for (int i = 0; i < 2; ++i) {
            if (sSeconds.length() < 2)
                sSeconds = '0' + sSeconds;
            if (sMinutes.length() < 2)
                sMinutes = '0' + sMinutes;
            if (sHours.length() < 2)
                sHours = '0' + sHours;
        }
        
        String result = "";
        if(hours>0){
        	result = sHours + ":" + sMinutes + ":" + sSeconds;
        }else{
        	result = sMinutes + ":" + sSeconds;
        }
        
        return result;
    }
    
    /**
     * Days are taken first, then each smaller unit as the remainder of the one above. For example,
     * 90,061,000 ms gives "1d01:01:01", 3,661,000 ms gives "01:01:01" and 61,000 ms gives "01:01".
     */
    public static String formatElapsed(long elapsedMillis) {
        long days = TimeUnit.MILLISECONDS.toDays(elapsedMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(elapsedMillis));
        long min = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis));
        long sec = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis));
        if (days > 0) {
            return String.format(Locale.getDefault(), "%dd%02d:%02d:%02d", days, hours, min, sec);
        } else if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }

    }

    /**
     * Positive for past times and negative for future ones.
     */
    public static long elapsedMillis(long timeMillis) {
        long currentTime = System.currentTimeMillis();
        return currentTime - timeMillis;
    }

    /**
     * True when less than 48 hours (172,800,000 ms) have passed, strictly. Future times also
     * count, because their elapsed value is negative.
     */
    public static boolean isWithin48Hours(long timeMillis) {
        long elapsed = elapsedMillis(timeMillis);
        long allowed = TimeUnit.HOURS.toMillis(48);
        return elapsed < allowed;
    }
}
