/*
 * Drives the app's services in one test JVM: it starts the audio cache, optionally has it download
 * a URL, loads a playlist, runs every service these start, then prints each broadcast. Main-looper
 * work runs only when idled, so idling comes before the broadcasts are read.
 */
package com.lorsatra.violin.rohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the services in Robolectric, which plays Android, and prints each broadcast:
 * mvn -q test -Dtest=ServiceHost [-Durl=http://...] [-Dplaylist=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.START_ACTION)).create().startCommand(0, 1);
        if (System.getProperty("url") != null) {
            // The same cache instance receives this download command, with start id 2 after the
            // first command's 1.
            cache.withIntent(new Intent(AudioCacheService.DOWNLOAD_ACTION)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, System.getProperty("url"))).startCommand(0, 2);
        }
        Robolectric.buildIntentService(PlaylistManager.class,
                new Intent("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.LOAD").putExtra(
                        "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME", System.getProperty("playlist")))
                .create().handleIntent();
        // Handling one service can queue more starts, so the loop drains until none remain.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // asSubclass throws ClassCastException if a started service is not an IntentService.
            Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class), started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Each line is the action followed by the extras bundle.
        for (final Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
