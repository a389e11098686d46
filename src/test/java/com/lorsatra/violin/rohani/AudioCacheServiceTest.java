/*
 * Robolectric tests that drive AudioCacheService through start intents and check its cache state,
 * files and broadcasts. A local HttpServer on a free port serves four bytes, as audio/mpeg or as
 * text/html for paths ending .html, with status 404 for paths starting /missing. It also records
 * each request's Accept header. Robolectric does not run services started by the service on its
 * own, so runStartedServices builds and runs each one. It then idles the main looper to deliver
 * their broadcasts back.
 */
package com.lorsatra.violin.rohani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every reply sends these bytes, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per HTTP request, which lets tests count fetches.
     */
    private final List<String> accepted = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is always AUDIO.length, so even the 404 reply carries the body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Created but not started; each test delivers its own start intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is not held across tests.
        server.stop(0);
    }

    /**
     * Every call uses start id 1; tests that need distinct ids call startCommand themselves.
     */
    private void send(final String action, final String uri, final boolean overwrite) {
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite)).startCommand(0, 1);
    }

    // Builds each service that was started, as Android would, and delivers the broadcasts.
    private void runStartedServices() throws Exception {
        // Loops until the queue is empty, so a service started in reply to another's broadcast is
        // run in the same call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so any started IntentService runs here,
            // synchronously through handleIntent.
            Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class), started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the latest matching broadcast, or null when none was sent.
     */
    private Intent lastBroadcast(final String action) {
        Intent found = null;
        for (final Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(broadcast.getAction())) {
                found = broadcast;
            }
        }
        return found;
    }

    private Intent awaitBroadcast(final String action) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, for a broadcast produced off the
        // test thread, idling the main looper each time so queued callbacks run.
        for (int i = 0; i < 500 && lastBroadcast(action) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lastBroadcast(action);
    }

    /**
     * Returns the full URI, which is the key the service's cache is queried with.
     */
    private String download(final String name) throws Exception {
        send(AudioCacheService.DOWNLOAD_ACTION, base + name, false);
        runStartedServices();
        return base + name;
    }

    @Test
    public void downloadFetchesAudioIntoCache() throws Exception {
        final String uri = download("song.mp3");

        assertEquals(CacheItem.State.DOWNLOADED, service.getState(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals("audio/*", accepted.get(0));
        assertEquals(uri, lastBroadcast(AudioCacheService.DOWNLOADING_BROADCAST).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(service.getFilePath(uri),
                lastBroadcast(AudioCacheService.DOWNLOADED_BROADCAST).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    /**
     * A repeat request without overwrite must start no service, reply ALREADY_IN_CACHE with the
     * first path, and cause no second HTTP request; with overwrite it fetches again to a new path.
     */
    @Test
    public void cachedItemIsNotFetchedAgainUnlessOverwritten() throws Exception {
        final String uri = download("song.mp3");
        final String firstPath = service.getFilePath(uri);

        send(AudioCacheService.DOWNLOAD_ACTION, uri, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(firstPath, lastBroadcast(AudioCacheService.ALREADY_IN_CACHE_BROADCAST)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, accepted.size());

        send(AudioCacheService.DOWNLOAD_ACTION, uri, true);
        runStartedServices();
        assertEquals(2, accepted.size());
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(uri));
        assertNotEquals(firstPath, service.getFilePath(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlReplyAndHttpErrorEndInError() throws Exception {
        // page.html fails on its text/html type and missing.mp3 on its 404; each must end in ERROR
        // with no file, and neither may send DOWNLOADED.
        for (final String name : new String[] {"page.html", "missing.mp3"}) {
            final String uri = download(name);

            assertEquals(CacheItem.State.ERROR, service.getState(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(lastBroadcast(AudioCacheService.ERROR_BROADCAST).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                    .contains(name.endsWith(".html") ? "text/html" : "404"));
        }
        assertNull(lastBroadcast(AudioCacheService.DOWNLOADED_BROADCAST));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        final String uri = download("song.mp3");
        final String path = service.getFilePath(uri);

        // Deletion is reported asynchronously, so the test waits for DELETED instead of running
        // started services.
        send(AudioCacheService.DELETE_ACTION, uri, false);

        assertEquals(path, awaitBroadcast(AudioCacheService.DELETED_BROADCAST).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The item is kept after deletion, with state READY and no longer cached.
        assertEquals(CacheItem.State.READY, service.getState(uri));
    }

    @Test
    public void deleteOfUncachedOrUndeletableItem() throws Exception {
        // An unknown URI is refused at once with false.
        assertFalse(service.deleteItem(base + "unknown.mp3"));

        // File.delete returns false for a non-empty directory, so this path forces a failed
        // delete. The test expects an ERROR broadcast naming it while the item stays cached.
        final File directory = new File(app.getFilesDir(), "full");
        new File(directory, "inside").mkdirs();
        service.setFilePath("held", directory.getPath());
        service.setPlayable("held", true);
        assertTrue(service.deleteItem("held"));

        assertEquals("Unable to delete " + directory.getPath(),
                awaitBroadcast(AudioCacheService.ERROR_BROADCAST).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached("held"));
        assertNull(lastBroadcast(AudioCacheService.DELETED_BROADCAST));
    }

    @Test
    public void savedCacheLoadsBackAfterTheSave() throws Exception {
        final String uri = download("song.mp3");
        service.setPriority(uri, 7);
        service.setState("other", CacheItem.State.QUEUED);
        // Kept to check that loading replaces the cache with a new object.
        final CacheStore saved = service.cache;

        // Save and load start back to back, but only the saver is expected to be started at first.
        // Running it and delivering SAVED is what lets the load follow.
        controller.withIntent(new Intent(AudioCacheService.SAVE_CACHE_ACTION)).startCommand(0, 2);
        controller.withIntent(new Intent(AudioCacheService.LOAD_CACHE_ACTION)).startCommand(0, 3);
        final Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        // With no file name in either intent, the default file name is expected.
        assertEquals("com.lorsatra.violin.rohani_cache.dat",
                lastBroadcast(AudioCacheService.LOADED_BROADCAST).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNotEquals(saved, service.cache);
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(uri));
        assertEquals(saved.getFilePath(uri), service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(7, service.getItem(uri).priority);
        assertEquals(CacheItem.State.QUEUED, service.getState("other"));

        // Destroying the service is expected to start one more save to the default file.
        controller.destroy();
        assertEquals("com.lorsatra.violin.rohani_cache.dat",
                shadowOf(app).getNextStartedService().getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void loadOfMissingFileAndRepliesForOtherFilesChangeNothing() throws Exception {
        final CacheStore before = service.cache;
        controller.withIntent(new Intent(AudioCacheService.LOAD_CACHE_ACTION)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat")).startCommand(0, 2);
        runStartedServices();
        // Loading a missing file is expected to broadcast ERROR with an empty EXTRA_FILE.
        assertEquals("", lastBroadcast(AudioCacheService.ERROR_BROADCAST).getStringExtra(AudioCacheService.EXTRA_FILE));

        // Replies naming another file, or a URI the cache lacks, reach the service directly and
        // must change nothing and not be passed on.
        app.sendBroadcast(new Intent("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.LOADED")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat")
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap()));
        app.sendBroadcast(new Intent("com.lorsatra.violin.rohani.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "other.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, service.cache);
        assertFalse(service.hasItem(base + "other.mp3"));
        assertNull(lastBroadcast(AudioCacheService.LOADED_BROADCAST));
        assertNull(lastBroadcast(AudioCacheService.DOWNLOADED_BROADCAST));
    }

    @Test
    public void boundClientSetsItemsAndHearsStateChanges() {
        // onBind returns a ServiceBinder whose service is the store API.
        @SuppressWarnings("unchecked")
        final CacheStore store = ((ServiceBinder<CacheStore>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<String>();
        store.setListener((id, newState) -> heard.add(id + " " + newState));

        store.setState("first", CacheItem.State.QUEUED);
        store.setState("second", CacheItem.State.QUEUED);
        // The index, not the URI, picks the item. Index 0 is the earliest added item, first, so
        // first becomes CANCELLED and second stays QUEUED.
        store.setItemStateAt("second", 0, CacheItem.State.CANCELLED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first QUEUED", "second QUEUED", "first CANCELLED"), heard);
        assertEquals(CacheItem.State.QUEUED, store.getState("second"));
        // The service is expected to broadcast the latest state change by name.
        assertEquals("CANCELLED", lastBroadcast(AudioCacheService.STATUS_CHANGE_BROADCAST)
                .getStringExtra(AudioCacheService.EXTRA_STATUS));
        // A URI never set reads as the default state NONE.
        assertEquals(CacheItem.State.NONE, store.getState("unknown"));
    }
}
