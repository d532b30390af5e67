/*
 * Starts MainActivity under Robolectric in two ways. A plain launcher start must create the four
 * channels, request POST_NOTIFICATIONS, and set and clear VISIBLE with resume and pause. An
 * adhan_screen start must show the extras, and its button must end a running AdhanService. The
 * second case reuses AdhanServiceTest's device() and start() so a shadow player is really playing
 * when the button is clicked.
 */
package com.zenratra.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The launch and the adhan page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchCreatesTheChannelsAsksToNotifyAndTracksVisibility() {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        NotificationManager nm = launched.get().getSystemService(NotificationManager.class);
        for (String channel : new String[] { "prayer", "adhkar", "adhan", "salawat" }) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        // This holds only when the run's SDK is API 33 or higher, since the request is made only
        // there.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(launched.get())
                .getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(MainActivity.VISIBLE);
        launched.pause().stop();
        assertFalse(MainActivity.VISIBLE);
    }

    @Test
    public void theAdhanPageShowsTheTitleAndItsButtonStopsTheAdhan() {
        AdhanServiceTest.device(4000);
        ServiceController<AdhanService> playing = AdhanServiceTest.start(new Intent());
        assertTrue(AdhanServiceTest.player.isReallyPlaying());
        MainActivity page = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("adhan_screen", true).putExtra("adhan_title", "Isha")
                .putExtra("adhan_prayer", "isha")).setup().pause().get();
        // The content root's first child is the LinearLayout built by showAdhan. Its children 0, 1
        // and 2 are the title, the prayer and the stop button.
        ViewGroup views = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Isha", ((TextView) views.getChildAt(0)).getText().toString());
        assertEquals("isha", ((TextView) views.getChildAt(1)).getText().toString());

        views.getChildAt(2).performClick();
        // The click is only recorded as a started service. The test passes that intent to the
        // running controller as startId 2 to deliver it.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        playing.withIntent(stop).startCommand(0, 2);
        // Handling ACTION_STOP makes the service stop itself.
        assertTrue(shadowOf(playing.get()).isStoppedBySelf());
    }
}
