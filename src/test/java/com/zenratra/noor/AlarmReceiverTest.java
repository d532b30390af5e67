/*
 * Arms real items through AlarmScheduler, fires them with the shadow AlarmManager, and inspects
 * what AlarmReceiver posts or starts. The tests share the app's "noor" preferences and the system
 * services held in fields. fire() clears notifications first so each call sees only what that
 * alarm posted. The cases covered are plain reminders, the adhan path that starts AdhanService,
 * the tappable fallback when a foreground start is refused, and the salawat reminder, which
 * depends on MainActivity.VISIBLE and arms itself again.
 */
package com.zenratra.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What an armed alarm does when it reaches AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final SharedPreferences sp = app.getSharedPreferences("noor", Context.MODE_PRIVATE);

    private void schedule(String item) throws Exception {
        // Wraps one item in a one-element batch, with LATER set to 60 s ahead. Each call replaces
        // the previous batch, so the next fire() reaches the new item.
        AlarmScheduler.schedule(app, sp, AlarmSchedulerTest.items("[" + item + "]"));
    }

    /** Fires the next armed alarm and returns what it posted, at most one notification. */
    private Notification fire() {
        nm.cancelAll();
        // The broadcast only reaches the receiver once the main looper is idled on the next line.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Only the first notification is returned. A null result means the alarm posted nothing.
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static String shown(Notification n) {
        // Gives "channel: title / text". A missing extra would print as "null", so an expected
        // trailing "/ " means the text was an empty string.
        return n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void remindersNotifyOnTheirChannelAndOpenTheApp() throws Exception {
        schedule("{at:LATER,title:'Asr',body:'now',kind:'prayer'}");
        Notification n = fire();
        assertEquals("prayer: Asr / now", shown(n));
        // Tapping a reminder opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        schedule("{at:LATER,title:'Evening',body:'adhkar',kind:'adhkar'}");
        assertEquals("adhkar: Evening / adhkar", shown(fire()));

        // An adhan flag with an empty sound is treated as a plain reminder: a default title on the
        // prayer channel, and no service started.
        schedule("{at:LATER,adhan:true,sound:''}");
        assertEquals("an empty sound takes the plain path", "prayer: خير رفيق / ", shown(fire()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anAdhanStartsAdhanServiceWithItsSoundPrayerAndTitle() throws Exception {
        schedule("{at:LATER,title:'Maghrib',adhan:true,sound:'adhan_cc0_2',prayer:'maghrib'}");
        // The adhan path posts nothing itself; instead it starts AdhanService with the alarm's
        // sound, prayer and title extras.
        assertNull(fire());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("adhan_cc0_2 maghrib Maghrib", svc.getStringExtra("sound") + " "
                + svc.getStringExtra("prayer") + " " + svc.getStringExtra("title"));
    }

    @Test
    public void aRefusedForegroundStartPostsTheTappableAdhanNotification() throws Exception {
        schedule("{at:LATER,title:'Fajr',adhan:true,sound:'adhan_cc0_2',prayer:'fajr'}");
        // Takes the alarm's saved broadcast intent so the receiver can be called directly with a
        // context chosen by the test.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        // Throws as the platform does for a foreground start from the background; that refusal is
        // an IllegalStateException subclass.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed from the background");
            }
        };
        // Called directly rather than through the alarm manager, so the refusing wrapper is the
        // context the receiver sees.
        new AlarmReceiver().onReceive(refusing, alarm);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The fallback goes on the adhan channel with the alarm's title and fixed text asking the
        // user to tap.
        assertEquals("adhan: Fajr / اضغط عشان تسمع الأذان", shown(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // These are the extras that MainActivity.showAdhan reads to build the adhan page.
        assertTrue(tap.getBooleanExtra("adhan_screen", false));
        assertEquals("fajr", tap.getStringExtra("adhan_prayer"));
    }

    @Test
    public void salawatOffScreenNotifiesSilentlyAndReArms() {
        // The receiver re-arms from the saved salawat_min, so the preference is written as well as
        // the alarm being armed.
        sp.edit().putInt("salawat_min", 15).apply();
        AlarmScheduler.scheduleSalawat(app, 15);
        ScheduledAlarm first = shadowOf(am).peekNextScheduledAlarm();
        assertEquals("salawat: صلي على محمد / اللهم صلِّ وسلم على نبينا محمد", shown(fire()));
        ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        // The check only requires that a new salawat alarm is armed no earlier than the one that
        // fired.
        assertTrue(next != null && next.triggerAtTime >= first.triggerAtTime);
    }

    @Test
    public void salawatOnScreenSavesTheTimeAndZeroMinutesDoesNotReArm() {
        // setup resumes the activity, so VISIBLE is true when the alarm fires.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmScheduler.scheduleSalawat(app, 15);
        assertNull(fire());
        // Pausing clears the static flag before the assertions and any later test.
        screen.pause().stop();
        // salawat_min is never written in this test, so the receiver arms nothing again even
        // though scheduleSalawat was given 15.
        assertTrue(sp.getLong("salawat_at", 0) > 0);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
