/*
 * Arms AlarmManager broadcasts to AlarmReceiver for two kinds of reminder: a batch of one-shot
 * alarms described by a JSON array, and a single self-renewing salawat reminder. Batch alarms use
 * request codes 0 to count-1, and the count plus the raw JSON are saved in the "noor" preferences
 * so a later call can cancel the old batch and BootReceiver can rebuild it after a reboot. The
 * salawat reminder uses its own fixed request code and is re-armed each time AlarmReceiver handles
 * it, which keeps it repeating. Every arm path steps down from exact, to inexact allow-while-idle,
 * to a plain set.
 */
package com.zenratra.noor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules exact alarms natively so prayer/adhkar notifications fire
 * even when the app is closed or the screen is off (Android Doze).
 *
 * The alarms arrive here as JSON. We keep the JSON in SharedPreferences
 * so BootReceiver can reschedule after a reboot.
 */
public class AlarmScheduler {

    private static final String TAG = "NoorAlarm";
    private static final String KEY_JSON = "schedule_json";
    private static final String KEY_COUNT = "schedule_count";

    /**
     * Callers pass the "noor" preferences here, because rescheduleFromPrefs reads the same keys.
     */
    public static void schedule(Context ctx, SharedPreferences sp, JSONArray arr) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Cancel the previous batch first.
        int prevCount = sp.getInt(KEY_COUNT, 0);
        // PendingIntent matching ignores extras, so a bare AlarmReceiver intent with the same
        // request code matches the extra-laden intent armed earlier and cancels it.
        for (int i = 0; i < prevCount; i++) {
            try { am.cancel(pending(ctx, i, null)); } catch (Exception e) { /* ignore */ }
        }

        int count = 0;
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject o = arr.getJSONObject(i);
                long at = o.getLong("at");
                // This has a five-second margin. The full array is still saved below, so after a
                // reboot any items that have passed since are dropped here.
                if (at < System.currentTimeMillis() + 5000) continue; // skip past/too-soon

                Intent intent = new Intent(ctx, AlarmReceiver.class);
                intent.putExtra("title", o.optString("title"));
                intent.putExtra("body", o.optString("body"));
                intent.putExtra("adhan", o.optBoolean("adhan"));
                intent.putExtra("sound", o.optString("sound"));
                intent.putExtra("kind", o.optString("kind"));
                intent.putExtra("prayer", o.optString("prayer"));

                // The request code is count, not i. Skipped or failing items leave no gaps, which
                // keeps the codes 0 to count-1 that the next call cancels.
                PendingIntent pi = pending(ctx, count, intent);
                boolean canExact = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    canExact = am.canScheduleExactAlarms();
                }
                try {
                    if (canExact) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    } else {
                        // No exact-alarm permission: inexact allow-while-idle still fires
                        // (possibly late) instead of being suppressed by Doze entirely.
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    }
                } catch (SecurityException se) {
                    // If even the allow-while-idle calls are refused, a plain RTC_WAKEUP alarm
                    // still fires, though Doze may defer it.
                    am.set(AlarmManager.RTC_WAKEUP, at, pi);
                }
                count++;
            } catch (Exception e) {
                Log.e(TAG, "item " + i + ": " + e);
            }
        }

        // The unfiltered array is stored, not just the items that were armed.
        sp.edit().putInt(KEY_COUNT, count).putString(KEY_JSON, arr.toString()).apply();
        Log.i(TAG, "scheduled " + count + " alarms");
    }

    /**
     * This request code is kept apart from the batch codes, which run upward from 0.
     */
    public static final int SALAWAT_REQ = 9100;

    /** Schedule (or cancel) the next salawat reminder. intervalMin=0 cancels. */
    public static void scheduleSalawat(Context ctx, int intervalMin) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.putExtra("kind", "salawat");
        PendingIntent pi = PendingIntent.getBroadcast(ctx, SALAWAT_REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Any pending salawat alarm is cancelled first, so calling this never leaves two running,
        // and a value of 0 or less ends the chain.
        am.cancel(pi);
        if (intervalMin <= 0) return;
        // The multiplication is done in long to avoid int overflow. For example, 15 minutes gives
        // now + 900000 ms.
        long at = System.currentTimeMillis() + intervalMin * 60000L;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            try { am.set(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignore) {}
        }
    }

    /** On boot, re-arm the salawat reminder from the saved minutes. */
    public static void rescheduleSalawatFromPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("noor", Context.MODE_PRIVATE);
        int m = sp.getInt("salawat_min", 0);
        if (m > 0) scheduleSalawat(ctx, m);
    }

    /** Re-arm the saved schedule (called from BootReceiver after reboot). */
    public static void rescheduleFromPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("noor", Context.MODE_PRIVATE);
        String json = sp.getString(KEY_JSON, null);
        // Null means schedule has never stored a batch, so there is nothing to restore.
        if (json == null) return;
        try {
            schedule(ctx, sp, new JSONArray(json));
        } catch (Exception e) {
            Log.e(TAG, "reschedule: " + e);
        }
    }

    private static PendingIntent pending(Context ctx, int id, Intent intent) {
        Intent it = intent != null ? intent : new Intent(ctx, AlarmReceiver.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
        // so a re-armed slot carries the new item's data.
        return PendingIntent.getBroadcast(ctx, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
