/*
 * Receives the alarm broadcast, logs it through EventTracker and then starts UpdateManager's
 * update check with the receiver's context.
 */
package com.obdalia.gasvisor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdalia.gasvisor.manager.UpdateManager;
import com.obdalia.gasvisor.util.EventTracker;

/**
 * Target of the daily alarm set by UpdateManager.scheduleDailyUpdateService.
 */
public class UpdateServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged before the check, so the alarm is recorded even if the check throws.
        EventTracker.logAlarmManager(context, intent);
        UpdateManager.checkForUpdates(context);
    }
}
