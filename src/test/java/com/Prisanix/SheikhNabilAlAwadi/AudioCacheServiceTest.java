/*
 * Drives AudioCacheService through downloading, cancelling, deleting, and saving and loading its
 * item table, with ServiceRunner delivering the intents that Robolectric only records. Each test
 * gets its own TrackServer and a newly bound cache service. The service's listener appends every
 * status change, in order, to statuses. Broadcasts are read back afterwards from the application's
 * record of sent intents, matched by their action name.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix of the cache's action, extra and broadcast names. The send and broadcasts
     * helpers append the rest of each name to it.
     */
    private static final String P = "com.Prisanix.SheikhNabilAlAwadi.";

    /**
     * Filled by the listener set in setUp, so a test can check the exact order of statuses. For
     * example, one clean download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<CacheItem.Status>();
    private TrackServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        base = server.base;
        app = RuntimeEnvironment.getApplication();
        // bindCache also registers this instance's binder for bindService. Any client in the app
        // that binds to the cache therefore reaches this same object.
        service = ServiceRunner.bindCache();
        service.setListener((uri, status) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Scans every broadcast the application has sent so far in the test, not only recent ones.
     * get(0) on the result is therefore the earliest broadcast with that name.
     */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Asks the cache service for action by intent, as a screen does, and runs what follows. */
    private void send(AudioCacheService to, String action, String filename) throws Exception {
        // startService only records the intent. runAll then hands it to the given instance rather
        // than a new one, so the action works on that instance's table.
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FILENAME", filename));
        ServiceRunner.runAll(to);
    }

    private String downloaded(String name) throws Exception {
        String uri = base + name;
        // The assertion requires download to accept the request. runAll then runs the download
        // intent the cache starts, and anything started from it, to the end.
        assertTrue(service.download(uri, false, false));
        ServiceRunner.runAll(service);
        return uri;
    }

    private static void put(AudioCacheService to, String uri) {
        // Marks an item as cached without downloading anything: a path under /sdcard built from
        // the uri's hash, complete and DOWNLOADED. No file is written, so tests that use put can
        // check only the table, not the disk.
        to.setItemPath(uri, "/sdcard/" + uri.hashCode() + ".mp3");
        to.setItemComplete(uri, true);
        to.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersFromIt() throws Exception {
        String uri = downloaded("track.mp3");

        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertTrue(service.isCached(uri));
        assertTrue(service.getItemPath(uri).startsWith(service.getCacheDirectory()));
        assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(service.getItemPath(uri), broadcasts("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));

        // A second request for a cached uri, with true as the third argument, starts no service.
        // The item turns READY, and an ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
        assertTrue(service.download(uri, false, true));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getItemStatus(uri));
        assertTrue(broadcasts("ALREADY_IN_CACHE").get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithTheDownloadersMessage() throws Exception {
        String uri = downloaded("page.html");

        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
        assertFalse(service.isCached(uri));
        // The ERROR broadcast must carry a message naming the text/html type the server answered
        // with. The item must also be left uncached.
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String uri = base + "slow.mp3";
        service.download(uri, false, false);
        // The downloader is started by hand rather than through runAll, so it is still
        // mid-download while the test waits for DOWNLOADING and cancels. runAll then drives both
        // the cache and this downloader instance.
        Service downloader = ServiceRunner.start(shadowOf(app).getNextStartedService());
        ServiceRunner.await(() -> service.getItemStatus(uri) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(uri);
        ServiceRunner.runAll(service, downloader);

        assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(uri));
        assertFalse(service.isCached(uri));
        // Cancelling must also remove the partly written file at the item's path, not just change
        // the status.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String uri = downloaded("track.mp3");
        File file = new File(service.getItemPath(uri));

        assertTrue(service.deleteCache(uri));
        // Deletion finishes in the background, so the test waits for the DELETED broadcast before
        // checking the disk.
        ServiceRunner.await(() -> !broadcasts("DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadGivesBackTheSameItems() throws Exception {
        put(service, base + "a.mp3");
        send(service, "SAVE_CACHE", "saved.dat");

        // A second bound instance starts with an empty table, so anything it reports after
        // LOAD_CACHE came from saved.dat.
        AudioCacheService other = ServiceRunner.bindCache();
        send(other, "LOAD_CACHE", "saved.dat");

        assertEquals("saved.dat", broadcasts("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(other.isCached(base + "a.mp3"));
        assertEquals(service.getItemPath(base + "a.mp3"), other.getItemPath(base + "a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItemStatus(base + "a.mp3"));
    }

    @Test
    public void switchCacheSavesTheCurrentFileBeforeLoadingTheOther() throws Exception {
        // Trace: b.dat is saved empty, 1.mp3 is put and saved to a.dat, then a.dat is loaded and
        // 2.mp3 is added in memory only. Switching to b.dat must first save the table to a.dat.
        // That is why switching back to a.dat shows both tracks, while b.dat shows neither.
        send(service, "SAVE_CACHE", "b.dat");
        put(service, base + "1.mp3");
        send(service, "SAVE_CACHE", "a.dat");
        send(service, "LOAD_CACHE", "a.dat");
        put(service, base + "2.mp3");

        service.switchCache("b.dat");
        ServiceRunner.runAll(service);
        assertFalse(service.hasItem(base + "1.mp3"));

        service.switchCache("a.dat");
        ServiceRunner.runAll(service);
        assertTrue(service.isCached(base + "1.mp3"));
        assertTrue(service.isCached(base + "2.mp3"));
    }

    @Test
    public void refusesAnEmptyUriAndAMissingCacheFile() throws Exception {
        // An empty uri is refused before any intent is started.
        assertFalse(service.download("", false, false));
        assertNull(shadowOf(app).getNextStartedService());

        put(service, base + "kept.mp3");
        // Loading a cache file that does not exist sends exactly one ERROR and no LOADED. It
        // leaves the current table, still holding kept.mp3, as it was.
        send(service, "LOAD_CACHE", "missing.dat");

        assertEquals(1, broadcasts("ERROR").size());
        assertTrue(broadcasts("LOADED").isEmpty());
        assertTrue(service.isCached(base + "kept.mp3"));
    }
}
