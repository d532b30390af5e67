package com.zenratra.noor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After a reboot, re-arm all the native alarms from the persisted schedule. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Batch items whose time passed while the device was off are skipped by schedule's
        // 5-second check.
        AlarmScheduler.rescheduleFromPrefs(context);
        AlarmScheduler.rescheduleSalawatFromPrefs(context);
    }
}
