/*
 * Creates the app's four notification channels on every launch and, on Android 13 and later, asks
 * for the notification permission. It keeps the static VISIBLE flag in step with onResume and
 * onPause. When the starting or re-delivered intent carries adhan_screen=true, it swaps its
 * content for a page built in code that shows the title and prayer extras and a button that sends
 * ACTION_STOP to AdhanService. The channel ids here are the ones the tests expect notifications to
 * be posted on.
 */
package com.zenratra.noor;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's screen. It creates the notification channels, asks for the notification permission,
 * and shows the adhan page when the adhan notification opens it.
 */
public class MainActivity extends Activity {

    /** True while the activity is on screen. AlarmReceiver reads it for the salawat reminder. */
    public static boolean VISIBLE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed on every launch, but Android keeps
        // the importance and sound the channel was first made with, so changing them here does not
        // reach devices that already have it.
        nm.createNotificationChannel(new NotificationChannel("prayer", "مواقيت الصلاة",
                NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("adhkar", "الأذكار",
                NotificationManager.IMPORTANCE_DEFAULT));
        // The adhan channel is silent: AdhanService plays the audio itself.
        NotificationChannel adhan = new NotificationChannel("adhan", "الأذان",
                NotificationManager.IMPORTANCE_HIGH);
        // The sound must be cleared before the channel is created, because a channel's sound
        // cannot be changed afterwards.
        adhan.setSound(null, null);
        nm.createNotificationChannel(adhan);
        nm.createNotificationChannel(new NotificationChannel("salawat", "الصلاة على النبي",
                NotificationManager.IMPORTANCE_LOW));

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions notifications need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
        // A plain launcher intent has no adhan_screen extra, so showAdhan returns at once and the
        // screen stays empty.
        showAdhan(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see the adhan extras rather than the
        // intent that first created the activity.
        setIntent(intent);
        showAdhan(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VISIBLE = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, and set only after super.onResume, so the flag is true
        // only while the activity is fully resumed.
        VISIBLE = false;
        super.onPause();
    }

    /** The adhan page: title, prayer and a stop button, shown over the lock screen. */
    private void showAdhan(Intent intent) {
        // The extra defaults to false, so a null intent or a missing extra shows nothing.
        if (intent == null || !intent.getBooleanExtra("adhan_screen", false)) return;
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1). Below that, the
        // page does not wake the device or show over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        // A missing extra gives null, which TextView shows as empty text.
        title.setText(intent.getStringExtra("adhan_title"));
        title.setTextSize(28);
        TextView prayer = new TextView(this);
        prayer.setText(intent.getStringExtra("adhan_prayer"));
        Button stop = new Button(this);
        stop.setText("إيقاف الأذان");
        // Uses a plain start with ACTION_STOP to reach the already running service.
        // MainActivityTest shows the service stops itself on this command.
        stop.setOnClickListener(v -> startService(
                new Intent(this, AdhanService.class).setAction(AdhanService.ACTION_STOP)));
        page.addView(title);
        page.addView(prayer);
        page.addView(stop);
        // Replaces any earlier content, so a second adhan intent through onNewIntent rebuilds the
        // page. MainActivityTest relies on the child order: title, prayer, then button.
        setContentView(page);
    }
}
