/*
 * Builds and posts the app's notifications, each of which opens MainActivity when tapped. build
 * and show handle plain prayer and adhkar notices, showSilent posts a one-time-alerting
 * auto-cancel reminder, and buildAdhan makes the ongoing alarm-category notification that
 * AdhanService posts as its foreground notification and that AlarmReceiver posts itself when the
 * service can't start. The notification id doubles as the PendingIntent request code, so separate
 * ids get separate launch intents.
 */
package com.zenratra.noor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

/** Posts prayer/adhkar/reminder and adhan notifications. */
public class Notifications {

    public static final int CHANNEL_PRAYER = 1;

    /**
     * When adhanLike is true, the notification is ongoing and stays after a tap. Otherwise it is
     * dismissed when tapped.
     */
    public static Notification build(Context ctx, String channelId, int id,
                                     String title, String body, boolean adhanLike) {
        Notification.Builder b = new Notification.Builder(ctx, channelId);
        b.setContentTitle(title)
         .setContentText(body)
         .setSmallIcon(R.drawable.ic_notif)
         .setAutoCancel(!adhanLike)
         .setOngoing(adhanLike)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);

        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setContentIntent(pi);

        // BigTextStyle lets a long body expand beyond the single collapsed line.
        b.setStyle(new Notification.BigTextStyle().bigText(body));
        return b.build();
    }

    /**
     * Adhan notification. The sound is played by AdhanService; the notification
     * opens the adhan page when tapped or as a full-screen intent, and offers a
     * stop action.
     */
    public static Notification buildAdhan(Context ctx, int id, String title,
                                          String body, String prayerId) {
        Notification.Builder b = new Notification.Builder(ctx, "adhan");
        b.setContentTitle(title)
         .setContentText(body)
         .setSmallIcon(R.drawable.ic_notif)
         .setOngoing(true)
         .setAutoCancel(false)
         .setOnlyAlertOnce(true)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setStyle(new Notification.BigTextStyle().bigText(body));

        // Tappable content intent -> full-screen adhan page. FLAG_ACTIVITY_CLEAR_TOP
        // collapses onto an existing task so we don't stack a duplicate activity.
        Intent launch = new Intent(ctx, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top receives these extras through onNewIntent
        // instead of being recreated.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra("adhan_screen", true);
        launch.putExtra("adhan_prayer", prayerId != null ? prayerId : "");
        launch.putExtra("adhan_title", title != null ? title : "الأذان");
        // With FLAG_UPDATE_CURRENT, reusing the same id (for example, AdhanService always passes
        // 7001) refreshes the prayer and title extras instead of keeping the old ones.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setContentIntent(pi);

        // Full-screen intent: lets the OS launch the adhan page directly when it
        // decides to. Best-effort — ignored silently if it fails.
        try { b.setFullScreenIntent(pi, true); } catch (Exception ignore) {}

        // This stop action reaches AdhanService with ACTION_STOP, and its onStartCommand then
        // calls stopSelf. The request code id+1 keeps it apart from the content intent.
        Intent stop = new Intent(ctx, AdhanService.class);
        stop.setAction(AdhanService.ACTION_STOP);
        PendingIntent spi = PendingIntent.getService(ctx, id + 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            Notification.Action act = new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_notif),
                    "إيقاف الأذان", spi).build();
            b.addAction(act);
        } catch (Exception ignore) {}
        // The six-minute timeout matches AdhanService's 360000 ms playback cap.
        b.setTimeoutAfter(360000L);
        return b.build();
    }

    /**
     * Auto-cancelling reminder that alerts only once (used by the salawat
     * reminder when the app isn't visible).
     */
    public static void showSilent(Context ctx, String channelId, int id,
                                  String title, String body) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = new Notification.Builder(ctx, channelId);
            b.setContentTitle(title).setContentText(body)
             .setSmallIcon(R.drawable.ic_notif)
             .setAutoCancel(true)
             .setWhen(System.currentTimeMillis())
             .setShowWhen(true)
             .setStyle(new Notification.BigTextStyle().bigText(body));
            // Re-posting under the same id (9200 for salawat) replaces the existing notification
            // without sounding again.
            b.setOnlyAlertOnce(true);
            Intent launch = new Intent(ctx, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setContentIntent(pi);
            // All failures, including a missing manager, are dropped, so a broadcast caller never
            // crashes here.
            nm.notify(id, b.build());
        } catch (Exception ignore) { }
    }

    public static void show(Context ctx, String channelId, int id,
                            String title, String body, boolean adhanLike, String sound) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Building and posting run in one try block, so an error in either step is swallowed.
            Notification n = build(ctx, channelId, id, title, body, adhanLike);
            nm.notify(id, n);
        } catch (Exception e) {
            // Never crash from a broadcast.
        }
    }
}
