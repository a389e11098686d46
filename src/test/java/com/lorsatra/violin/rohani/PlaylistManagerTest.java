/*
 * Robolectric tests that call PlaylistManager.onHandleIntent directly on the test thread. They
 * then read back the last broadcast, the status from readStatus and the static current playlist.
 * Actions, broadcasts and extras are built from a prefix plus a short suffix. setUp resets the
 * current playlist to null because it is static and would otherwise carry over between tests.
 * Store files are written with PlaylistStore.write, so load tests control each file's time stamp.
 */
package com.lorsatra.violin.rohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes the manager is expected to use; handle and assertBroadcast append the suffix.
     */
    private static final String ACTION = "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.";
    private static final String BROADCAST = "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.lorsatra.violin.rohani.PlaylistManager.extra.";
    /**
     * One day in milliseconds, a long, so products such as 3 * DAY stay long.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private PlaylistManager manager;
    private Playlist playlist;

    @Before
    public void setUp() {
        // A null intent builds the service without starting it; the tests invoke onHandleIntent
        // themselves.
        manager = Robolectric.buildIntentService(PlaylistManager.class, null).create().get();
        // A one-track playlist with id list-1 and source violin, used both as current playlist and
        // as file content.
        playlist = new Playlist.PlaylistExpander("list-1", "violin").populate(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent handle(final String action, final Object... extras) {
        final Intent intent = new Intent(ACTION + action);
        // Arguments alternate name and value, so the count must be even. Each value is put with
        // the matching typed putExtra, and any value not a String, Long or Integer is cast to
        // Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            final String name = EXTRA + extras[i];
            if (extras[i + 1] instanceof String) {
                intent.putExtra(name, (String) extras[i + 1]);
            } else if (extras[i + 1] instanceof Long) {
                // Long extras need a long argument: 0L or 3 * DAY, not a plain int literal, which
                // would go in as Integer.
                intent.putExtra(name, (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(name, (Integer) extras[i + 1]);
            } else {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            }
        }
        manager.onHandleIntent(intent);
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast so far, so the handled intent must have sent at least one.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Overrides the current time the constructor stamps, so each file can be made fresh, stale or
     * future.
     */
    private void writeStore(final String filename, final long loadedAt) throws Exception {
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
        store.loadedAt = loadedAt;
        try (DataOutputStream output = new DataOutputStream(app.openFileOutput(filename, Context.MODE_PRIVATE))) {
            store.write(output);
        }
    }

    private static void assertBroadcast(final Intent broadcast, final String action, final PlaylistStatus status) {
        assertEquals(BROADCAST + action, broadcast.getAction());
        // The status travels as the enum's name in the STATUS extra.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle("SAVE", "FILENAME", "list.dat").getAction());
        // Cleared so that the load, not leftover state, has to supply the playlist.
        PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = handle("LOAD", "FILENAME", "list.dat");

        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("list-1", current.id);
        assertEquals("violin", current.source);
        assertEquals("First", current.tracks.get(0).description);
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSaves() {
        playlist.title = "Kept";
        PlaylistManager.setCurrentPlaylist(playlist);

        // The array resources are expected to give two tracks, the second named track2.mp3, while
        // the current playlist's title Kept survives.
        handle("EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID",
                R.array.playlist_track_types, "FILENAME", "expanded.dat", "SAVE_AFTER_EXPANDING", true);

        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // With SAVE_AFTER_EXPANDING set, EXPANDED is expected first and SAVED second.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("list-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Kept", expanded.title);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).fileName);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        writeStore("list.dat", System.currentTimeMillis());
        PlaylistManager.setCurrentPlaylist(playlist);
        // Sent through onStartCommand; both later calls are expected to end CANCELLED and leave
        // the same playlist object current.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);

        assertBroadcast(handle("LOAD", "FILENAME", "list.dat"), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertBroadcast(handle("EXPAND", "FILES_RES_ID", R.array.playlist_files), "ERROR",
                PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        // == checks that it is the very same object, not an equal one.
        assertTrue(playlist == PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void storeReadStopsOnceCancelled() throws Exception {
        writeStore("list.dat", 0);
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Set before read, so the track loop never runs and read leaves CANCELLED instead of DONE.
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

        store.read(app, "list.dat");

        assertTrue(store.isCancelled());
    }

    @Test
    public void loadRejectsStaleAndFutureFilesUnlessMaxAgeIsZero() throws Exception {
        // One file is two days old and one is a day ahead. The default age limit is expected to
        // reject the first, and a three-day limit still rejects the future stamp.
        writeStore("old.dat", System.currentTimeMillis() - 2 * DAY);
        writeStore("future.dat", System.currentTimeMillis() + DAY);

        assertBroadcast(handle("LOAD", "FILENAME", "old.dat"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertBroadcast(handle("LOAD", "FILENAME", "future.dat", "MAX_AGE_MILLISECS", 3 * DAY),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertNull(PlaylistManager.getCurrentPlaylist());
        // A max age of 0 is expected to turn the age check off.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", handle("LOAD", "FILENAME", "old.dat", "MAX_AGE_MILLISECS", 0L)
                .getAction());
    }

    @Test
    public void loadReportsMissingCutOffAndUnnamedFiles() throws Exception {
        writeStore("whole.dat", System.currentTimeMillis());
        final byte[] whole = java.nio.file.Files.readAllBytes(app.getFileStreamPath("whole.dat").toPath());
        try (FileOutputStream output = app.openFileOutput("cut.dat", Context.MODE_PRIVATE)) {
            // The last track's type audio is written as a 2-byte length and 5 bytes. Dropping
            // three bytes cuts that string, so readUTF hits end of file.
            output.write(whole, 0, whole.length - 3);
        }

        // A missing name is NOT_FOUND, a cut file ERROR_LOADING, and an empty name an ERROR
        // broadcast.
        assertBroadcast(handle("LOAD", "FILENAME", "none.dat"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertBroadcast(handle("LOAD", "FILENAME", "cut.dat"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertBroadcast(handle("LOAD", "FILENAME", ""), "ERROR", PlaylistStatus.ERROR_LOADING);
        // No failed load may leave the manager marked as loading or expanding.
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveAndExpandWithoutPlaylistAreErrors() {
        // With no current playlist, as setUp leaves it, save and expand are expected to fail, and
        // the failed save must create no file.
        assertBroadcast(handle("SAVE", "FILENAME", "list.dat"), "ERROR", PlaylistStatus.ERROR_SAVING);
        assertBroadcast(handle("EXPAND", "FILES_RES_ID", R.array.playlist_files), "ERROR",
                PlaylistStatus.ERROR_EXPANDING);
        assertFalse(app.getFileStreamPath("list.dat").exists());
    }
}
