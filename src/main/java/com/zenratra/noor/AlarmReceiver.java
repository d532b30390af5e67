package com.zenratra.noor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Fires when an exact alarm goes off, even if the app is closed / screen is off.
 * For adhan it sounds the adhan (via AdhanService); otherwise it posts a plain
 * notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Everything runs in one try, so a bad extra or a refused service start is logged instead of
     * crashing the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String title  = intent.getStringExtra("title");
            String body   = intent.getStringExtra("body");
            boolean adhan = intent.getBooleanExtra("adhan", false);
            String sound  = intent.getStringExtra("sound");
            String kind   = intent.getStringExtra("kind");
            String prayer = intent.getStringExtra("prayer");

            if ("salawat".equals(kind)) {
                SharedPreferences sp = context.getSharedPreferences("noor", Context.MODE_PRIVATE);
                // 0 means the reminder is off, and that is the default when the setting was never
                // saved.
                int min = sp.getInt("salawat_min", 0);
                // The salawat alarm is one-shot, and each firing arms the next one below.
                if (MainActivity.VISIBLE) {
                    // App open → record the time for the in-app reminder.
                    sp.edit().putLong("salawat_at", System.currentTimeMillis()).apply();
                } else {
                    // App not visible → silent reminder notification.
                    Notifications.showSilent(context, "salawat", 9200,
                            "صلي على محمد",
                            "اللهم صلِّ وسلم على نبينا محمد");
                }
                // Re-arm the next reminder natively.
                if (min > 0) {
                    AlarmScheduler.scheduleSalawat(context, min);
                }
                // Salawat ends here, so the title, body and adhan handling below never apply to
                // it.
                return;
            }

            // The scheduler passes "" for an item without a title, so empty gets the default too.
            if (title == null || title.isEmpty()) title = "خير رفيق";
            if (body  == null) body  = "";

            // Keeps the last five digits of the clock, 0..99999. For example, 1700000123456 gives
            // 23456. The value repeats every 100 seconds.
            int notifId = (int) (System.currentTimeMillis() % 100000);

            // An adhan flag with an empty sound takes the plain notification path.
            if (adhan && sound != null && !sound.isEmpty()) {
                // The foreground service plays the adhan at USAGE_ALARM and shows
                // the ongoing adhan notification.
                boolean started = false;
                try {
                    Intent svc = new Intent(context, AdhanService.class);
                    svc.putExtra("sound", sound);
                    svc.putExtra("title", title);
                    svc.putExtra("prayer", prayer != null ? prayer : "");
                    // This can throw when the OS refuses a foreground start from the background.
                    // The catch leaves started false so the fallback runs.
                    context.startForegroundService(svc);
                    started = true;
                } catch (Exception e) {
                    Log.e("NoorAlarm", "fgs refused: " + e);
                }

                if (!started) {
                    // Fallback: raise an adhan notification the user can tap.
                    Intent full = new Intent(context, MainActivity.class);
                    full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    full.putExtra("adhan_sound", sound);
                    full.putExtra("adhan_prayer", prayer != null ? prayer : "");
                    full.putExtra("adhan_title", title);
                    PendingIntent.getActivity(context, notifId, full,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationManager nm = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fallback reuses the adhan notification. Tapping it opens the adhan page,
                    // but no sound plays until then.
                    Notification n = Notifications.buildAdhan(context, notifId, title,
                            "اضغط عشان تسمع الأذان", prayer != null ? prayer : "");
                    nm.notify(notifId, n);
                }
            } else {
                // Every kind except "adhkar", including null or empty, goes to the "prayer"
                // channel.
                String channel = "adhkar".equals(kind) ? "adhkar" : "prayer";
                Notifications.show(context, channel, notifId, title, body, false, null);
            }
        } catch (Exception e) {
            Log.e("NoorAlarm", "receive: " + e);
        }
    }
}
