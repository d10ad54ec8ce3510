/*
 * Schedules and triggers a background data refresh. scheduleDailyUpdateService replaces any
 * earlier alarm with a daily, inexact, device-waking broadcast to UpdateServiceReceiver at a
 * randomly picked night hour. checkForUpdates starts UpdateService with action "updateAll" at
 * once, but only when a local database exists and a Wi-Fi or 3G connection is reported.
 * updateCountryDate records per country code when it was last refreshed.
 */
package com.obdalia.gasvisor.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.service.UpdateServiceReceiver;

import java.util.Calendar;
import java.util.Random;

public class UpdateManager {

    public static void scheduleDailyUpdateService(Context context){
        Intent alarmIntent = new Intent(context, UpdateServiceReceiver.class);
        // The same receiver intent and request code 0 produce a matching PendingIntent, so the
        // cancel below removes any alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        int hour = 2;//default alarm will start at 2 AM

        // Candidate hours run from 23:00 to 06:00.
        int arr[] = new int[]{23, 0, 1,2,3,4,5,6};

        try {
            //generate random hours
            hour = arr[new Random().nextInt(arr.length - 1)];
        }catch (Exception e){
            e.printStackTrace();
        }

        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is replaced; minutes and seconds keep the current time's values. The date
        // moves to tomorrow if that hour has already passed today.
        updateTime.set(Calendar.HOUR_OF_DAY, hour);
        // Example: at 14:35 with hour 1, the time becomes 01:35 today, which is past, so it moves
        // to 01:35 tomorrow; hour 23 stays at 23:35 today.
        if (updateTime.getTimeInMillis() < System.currentTimeMillis()) {
            updateTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Repeats about once a day from the first trigger; the inexact form lets the system shift
        // delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,updateTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void checkForUpdates(Context context) {
        boolean isDatabase = (new InfoService(context)).isDatabase();

        // Both a local database and a Wi-Fi or 3G connection are required; otherwise nothing
        // starts.
        if (isDatabase && (InternetController.isWifi(context) || InternetController.isMobile3G(context))) {
            startUpdateService(context);
        }
    }

    private static void startUpdateService(Context context) {
        Intent i = new Intent(context, UpdateService.class);
        i.setAction("updateAll");
        context.startService(i);
    }

    /**
     * Stores the current time under the country code key and the flag under that code plus
     * "_update" in the activity's private preferences; apply writes them asynchronously.
     */
    public static void updateCountryDate(String countryCode, boolean updateAfterYesterday) {
        SharedPreferences sharedPref = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(countryCode, System.currentTimeMillis());
        editor.putBoolean(countryCode + "_update", updateAfterYesterday);

        editor.apply();
    }
}
