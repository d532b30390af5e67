package com.zenratra.noor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: Robolectric plays Android's part (launcher, alarm manager, boot
 * broadcast, service host, media player) and the app's own classes do the rest.
 * mvn -q test -Dtest=AppStart -Dschedule=FILE [-Dsalawat=MINUTES] [-Dreboot=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final ShadowAlarmManager alarms = shadowOf(am);
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private ShadowMediaPlayer player;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The app's part before the user leaves it: the day's schedule and the salawat setting.
        SharedPreferences sp = app.getSharedPreferences("noor", Context.MODE_PRIVATE);
        String file = System.getProperty("schedule");
        if (file != null) {
            AlarmScheduler.schedule(app, sp,
                    new JSONArray(new String(Files.readAllBytes(Paths.get(file)), UTF_8)));
        }
        String salawat = System.getProperty("salawat");
        if (salawat != null) {
            sp.edit().putInt("salawat_min", Integer.parseInt(salawat)).apply();
            AlarmScheduler.scheduleSalawat(app, Integer.parseInt(salawat));
        }
        System.out.println("armed: " + alarms.getScheduledAlarms().size() + " alarms");
        launched.pause().stop();

        if (Boolean.getBoolean("reboot")) {
            for (ScheduledAlarm a : alarms.getScheduledAlarms()) am.cancel(a.operation);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("reboot: " + alarms.getScheduledAlarms().size() + " alarms armed again");
        }

        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        List<ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        Collections.sort(due);
        for (ScheduledAlarm a : due) {
            System.out.println("fires: " + describe(a));
            alarms.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            printNotifications();
            Intent svc;
            while ((svc = shadowOf(app).getNextStartedService()) != null) runService(svc);
        }

        System.out.println("still armed:");
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) System.out.println("  " + describe(a));
    }

    /** The service host's part: runs AdhanService with the started intent until it stops. */
    private void runService(Intent svc) throws Exception {
        System.out.println("service start: " + svc.getComponent().getShortClassName()
                + " " + svc.getExtras());
        // The device's part: the media player learns the file's length by reading it.
        String path = "src/main/assets/www/audio/" + svc.getStringExtra("sound") + ".ogg";
        Path file = Paths.get(path);
        int length = Files.exists(file) ? oggDurationMs(Files.readAllBytes(file)) : 0;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(length, 0));
        player = null;
        ServiceController<AdhanService> service =
                Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1);
        printNotifications();
        System.out.println(player != null && player.isReallyPlaying()
                ? "adhan player: playing " + path + " (" + player.getDurationRaw() + " ms)"
                : "adhan player: not started");
        long started = SystemClock.uptimeMillis();
        while (!shadowOf(service.get()).isStoppedBySelf()
                && SystemClock.uptimeMillis() - started <= 360000L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        String how = player == null ? "the sound failed to load"
                : player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
                ? "the file ended" : "the 6-minute cap";
        System.out.println("service stopped itself after "
                + (SystemClock.uptimeMillis() - started) / 1000 + " s: " + how);
        service.destroy();
    }

    private void printNotifications() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            if (!seen.add(n)) continue;
            System.out.println("notification [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static String describe(ScheduledAlarm a) {
        Intent it = shadowOf(a.operation).getSavedIntent();
        String kind = it.getStringExtra("kind");
        String title = it.getStringExtra("title");
        return Instant.ofEpochMilli(a.triggerAtTime) + " " + (kind == null || kind.isEmpty()
                ? "(no kind)" : kind) + (title != null ? " " + title : "");
    }

    /** Length of an Ogg Vorbis file: the last page's granule position over the sample rate. */
    private static int oggDurationMs(byte[] ogg) {
        ByteBuffer b = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(ogg, ISO_8859_1);
        int rate = b.getInt(text.indexOf("\u0001vorbis") + 12);
        long granule = b.getLong(text.lastIndexOf("OggS") + 6);
        return (int) (granule * 1000 / rate);
    }
}
