/*
 * Drives AdhanService under Robolectric with a shadowed MediaPlayer whose length each test
 * chooses. It checks the foreground notification, which asset plays with alarm usage, and when the
 * service stops itself. device() must run before start(): its create listener captures the player
 * the service makes, and its info provider fixes the file's length. @Before sets a 4-second file,
 * and the cap test overrides it with ten minutes. Time moves only through idle(), which advances
 * the main looper's clock so completion and delayed stops run.
 */
package com.zenratra.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AdhanService plays the adhan in the foreground and ends by itself. */
@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    /**
     * Static so MainActivityTest can reach the player after calling device() and start(). It stays
     * null if the service never creates a player.
     */
    static ShadowMediaPlayer player;

    /** The device's part: a player that knows the file's length, keyed by the asset's offset. */
    static void device(int lengthMs) {
        player = null;
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // Every data source reports this length with a preparation delay of 0, so preparing
        // completes without idling.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        // An asset's file descriptor becomes a data source keyed by its start offset. plays()
        // rebuilds that key from an asset path to tell the files apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
    }

    @Before
    public void fourSecondFile() {
        device(4000);
    }

    static ServiceController<AdhanService> start(Intent intent) {
        // Runs onCreate, then one start command with flags 0 and startId 1. MainActivityTest later
        // sends a stop with startId 2.
        return Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1);
    }

    private static boolean plays(String asset) throws Exception {
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
        // All three must hold: the player is really playing, its source is that asset's offset
        // key, and it uses the alarm usage.
        return player.isReallyPlaying() && player.getDataSource().equals(DataSource.toDataSource("" + offset))
                && player.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ALARM;
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void playsInTheForegroundUntilTheFileEnds() throws Exception {
        ServiceController<AdhanService> svc = start(new Intent().putExtra("sound", "adhan_cc0_2")
                .putExtra("prayer", "maghrib").putExtra("title", "Maghrib"));
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("adhan", n.getChannelId());
        assertEquals("Maghrib", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(n.fullScreenIntent);
        assertEquals(AdhanService.ACTION_STOP,
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // A sound name without an extension resolves to an .ogg file under www/audio.
        assertTrue(plays("www/audio/adhan_cc0_2.ogg"));

        // With the 4000 ms file, the service is still running at 3 s and has stopped itself by 5
        // s, just past the file's end.
        idle(Duration.ofSeconds(3));
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        idle(Duration.ofSeconds(2));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test
    public void aBareStartPlaysTheDefaultSound() throws Exception {
        // With no extras, the service falls back to adhan_cc0_2 and to the same title string used
        // as the adhan channel's name.
        ServiceController<AdhanService> svc = start(new Intent());
        assertTrue(plays("www/audio/adhan_cc0_2.ogg"));
        assertEquals("الأذان", shadowOf(svc.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aSoundNamedWithItsMp3ExtensionPlaysThatFile() throws Exception {
        // A name ending in .mp3 is used as given, with no .ogg appended.
        start(new Intent().putExtra("sound", "tone.mp3"));
        assertTrue(plays("www/audio/tone.mp3"));
    }

    @Test
    public void aMissingSoundEndsTheService() {
        // No asset exists for "none", so the service stops itself within the first start command.
        assertTrue(shadowOf(start(new Intent().putExtra("sound", "none")).get()).isStoppedBySelf());
    }

    @Test
    public void theSixMinuteCapStopsALongerFile() {
        // 600000 ms is ten minutes. The stop that comes at exactly six minutes must be a 360000 ms
        // cap, not the file ending.
        device(600000);
        ServiceController<AdhanService> svc = start(new Intent());
        idle(Duration.ofMinutes(6).minusSeconds(1));
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }
}
