/*
 * Date helpers: the number of whole hours since the last stored update, plus three string forms of
 * a timestamp (an encoded form with milliseconds, a long localized date, and a relative span).
 */
package com.obdalia.gasvisor.manager;

import android.content.Context;
import android.text.format.DateUtils;

import com.obdalia.gasvisor.db.service.InfoService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateManager {

    /**
     * TimeUnit.convert truncates toward zero, so a gap of 90 minutes gives 1 hour; the long result
     * is then narrowed to int.
     */
    private static int getDifference(long startDate, long endDate, TimeUnit timeUnit) {
        long diffInMilliseconds = endDate - startDate;
        return (int) timeUnit.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns whole hours since InfoService's last date. It returns 0 when no date is stored (the
     * stored value is 0) or when reading the date throws.
     */
    public static int getLastUpdateInterval(Context context){
        try {
            long calculatedTime = (new InfoService(context)).getLastDate();
            if (calculatedTime != 0)
                return getDifference(calculatedTime, System.currentTimeMillis(), TimeUnit.HOURS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String encodeDate(Date date){
        // A new formatter is made on each call, using the default locale and time zone. Z prints
        // the zone offset after the milliseconds, for example +0200.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return formatter.format(date.getTime());
    }

    public static String formatDate(long date){
        // LONG style spells out the month name in the default locale's wording.
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
    }

    public static String getUpdatePeriod(long date){
        // Gives a phrase relative to now, such as "5 minutes ago", with seconds as the smallest
        // unit.
        return DateUtils.getRelativeTimeSpanString(date,new Date().getTime(),DateUtils.SECOND_IN_MILLIS).toString();
    }
}
