package com.zenratra.noor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Plays the adhan natively so it keeps going when the screen is off, and shows a
 * foreground notification so the OS won't kill it mid-play. Launched by AlarmReceiver.
 */
public class AdhanService extends Service {

    private static final String TAG = "NoorAdhan";
    public static final String ACTION_STOP = "com.zenratra.noor.STOP_ADHAN";

    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable stopTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A stop request only ends the service. onDestroy then cancels the cap timer and releases
        // the player.
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String sound  = intent != null ? intent.getStringExtra("sound")  : null;
        String prayer = intent != null ? intent.getStringExtra("prayer") : null;
        String title  = intent != null ? intent.getStringExtra("title")  : null;
        // Missing or empty extras get defaults, so a bare start still plays a sound and titles its
        // notification.
        if (sound == null || sound.isEmpty()) sound = "adhan_cc0_2";
        if (prayer == null || prayer.isEmpty()) prayer = "";
        if (title  == null || title.isEmpty())  title  = "الأذان";

        try {
            // Ongoing, full-screen notification that keeps the service in the
            // foreground and can raise the adhan screen.
            Notification notif = Notifications.buildAdhan(this, 7001, title,
                    "الأذان شغال... اضغط لإيقافه", prayer);
            // Id 7001 is also the request code of the notification's tap intent, so its stop
            // action uses 7002.
            startForeground(7001, notif);
        } catch (Exception e) {
            // A failed foreground start is only logged, and playback still goes ahead.
            Log.e(TAG, "startForeground: " + e);
        }

        play(sound);
        return START_NOT_STICKY;
    }

    private void play(String sound) {
        // Releases any player and cap timer from an earlier start, so a second alarm restarts the
        // adhan instead of layering two or being cut short by the first cap.
        stopPlaying();
        String ext = sound.endsWith(".mp3") ? "" : ".ogg";
        try {
            // openFd reads straight from the packaged assets, and it works only on assets stored
            // uncompressed.
            AssetFileDescriptor afd = getAssets().openFd("www/audio/" + sound + ext);
            player = new MediaPlayer();
            // USAGE_ALARM routes playback through the alarm stream rather than the media stream.
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(aa);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            // Natural end of the file stops the service, and onDestroy releases the player.
            player.setOnCompletionListener(mp -> stopSelf());
            player.start();
            // Safety cap of 6 minutes in case the file is longer than expected.
            stopTask = () -> stopSelf();
            // 360000 ms is 6 minutes, the same limit as setTimeoutAfter in buildAdhan.
            handler.postDelayed(stopTask, 360000L);
        } catch (Exception e) {
            Log.e(TAG, "play " + sound + ": " + e);
            // Any load or prepare failure ends the service, so the foreground notification doesn't
            // linger.
            stopSelf();
        }
    }

    private void stopPlaying() {
        // Removes the pending cap so it can't call stopSelf after this instance is gone or cut a
        // later start short.
        if (stopTask != null) handler.removeCallbacks(stopTask);
        try {
            if (player != null) { player.stop(); player.release(); player = null; }
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
