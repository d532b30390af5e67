/*
 * Calls AlarmScheduler directly and reads back what the shadow AlarmManager holds: trigger time,
 * exact or heuristic window, the receiver and extras in each PendingIntent, and the request codes.
 * Together the cases show the rules the scheduler keeps. An item due in 2 s or without a time is
 * skipped, while one due in 60 s is armed. Armed items get request codes 0, 1, and so on. A new
 * batch replaces the old one. The batch JSON and its count are saved so a boot broadcast can
 * re-arm them together with the salawat reminder.
 */
package com.zenratra.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Arming the schedule, the salawat setting and the re-arm after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final SharedPreferences sp = app.getSharedPreferences("noor", Context.MODE_PRIVATE);

    /**
     * org.json accepts the unquoted keys used in these strings. SOON becomes now+2000 ms and LATER
     * now+60000 ms, taken at call time. It is package-private so AlarmReceiverTest can reuse it.
     */
    static JSONArray items(String json) throws Exception {
        return new JSONArray(json.replace("SOON", "" + (System.currentTimeMillis() + 2000))
                .replace("LATER", "" + (System.currentTimeMillis() + 60000)));
    }

    /**
     * Sorted so the result does not depend on the order in which the shadow lists the alarms.
     */
    private List<Integer> requestCodes() {
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            codes.add(shadowOf(a.operation).getRequestCode());
        }
        codes.sort(null);
        return codes;
    }

    @Test
    public void schedulesFutureItemsWithTheirExtrasAndSavesTheBatch() throws Exception {
        // With the exact-alarm permission granted, the alarm must be armed with an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSONArray arr = items("[{at:LATER,title:'Asr',body:'b',kind:'adhkar',adhan:true,"
                + "sound:'s',prayer:'asr'}]");
        AlarmScheduler.schedule(app, sp, arr);

        ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
        assertEquals(arr.getJSONObject(0).getLong("at"), a.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        Intent it = shadowOf(a.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), it.getComponent().getClassName());
        // All six extras reach the receiver's intent unchanged, even a kind of adhkar combined
        // with adhan=true.
        assertEquals("Asr b adhkar true s asr", it.getStringExtra("title") + " "
                + it.getStringExtra("body") + " " + it.getStringExtra("kind") + " "
                + it.getBooleanExtra("adhan", false) + " " + it.getStringExtra("sound") + " "
                + it.getStringExtra("prayer"));
        // The whole input batch is saved as its JSON string, with a count of one armed item.
        assertEquals(arr.toString(), sp.getString("schedule_json", null));
        assertEquals(1, sp.getInt("schedule_count", 0));
    }

    @Test
    public void skipsTooSoonAndBrokenItemsAndReplacesTheEarlierBatch() throws Exception {
        // Of the four items, the SOON one and the one without a time are skipped. The two LATER
        // items get codes 0 and 1, counted over armed items, not input positions, and the saved
        // count is 2.
        AlarmScheduler.schedule(app, sp, items("[{at:LATER},{at:SOON},{title:'no time'},{at:LATER}]"));
        assertEquals(List.of(0, 1), requestCodes());
        assertEquals(2, sp.getInt("schedule_count", 0));

        // Only code 0 remains, so the earlier batch's code 1 was cancelled when the new batch came
        // in.
        AlarmScheduler.schedule(app, sp, items("[{at:LATER}]"));
        assertEquals(List.of(0), requestCodes());
    }

    @Test
    public void armsInexactlyWithoutTheExactAlarmPermission() throws Exception {
        // Without the permission, the shadow records a heuristic window, meaning the alarm was set
        // inexactly.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmScheduler.schedule(app, sp, items("[{at:LATER}]"));
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC,
                shadowOf(am).getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void salawatArmsTheNextReminderAndZeroCancelsIt() {
        long before = System.currentTimeMillis();
        AlarmScheduler.scheduleSalawat(app, 15);
        ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // 900000 ms is 15 minutes, bounded by the clock read before and after the call.
        assertTrue(a.triggerAtTime >= before + 900000 && a.triggerAtTime <= System.currentTimeMillis() + 900000);
        assertEquals("salawat", shadowOf(a.operation).getSavedIntent().getStringExtra("kind"));

        // Zero minutes cancels the salawat alarm and arms nothing in its place.
        AlarmScheduler.scheduleSalawat(app, 0);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootReArmsTheSavedScheduleAndSalawat() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing saved, a boot broadcast arms nothing.
        assertTrue("nothing saved, nothing armed", shadowOf(am).getScheduledAlarms().isEmpty());

        AlarmScheduler.schedule(app, sp, items("[{at:LATER},{at:LATER}]"));
        sp.edit().putInt("salawat_min", 15).apply();
        // Cancelling every alarm stands for a reboot clearing them, while the preferences stay.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot re-arms both saved items with codes 0 and 1, plus the salawat alarm from
        // salawat_min.
        assertEquals(List.of(0, 1, AlarmScheduler.SALAWAT_REQ), requestCodes());
    }
}
