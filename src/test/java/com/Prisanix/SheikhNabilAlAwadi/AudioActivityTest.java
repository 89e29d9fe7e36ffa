/*
 * Under Robolectric, tests Audio59355 with a two-track playlist served by a local TrackServer. It
 * checks that a second tap replaces a pending load without an error, that a cache error shows a
 * toast only when it carries a message, and that destroying the screen unregisters a receiver,
 * unbinds a service and releases the player.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the common screen does beside its jobs: a replaced load, the cache's errors, and letting go when it goes. */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    private Application app;
    private AudioCacheService cache;
    private ActivityController<Audio59355> controller;
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackServer();
        String[] urls = {server.base + "a.mp3", server.base + "b.mp3"};
        // Each url is used as the track's url, title, description and type.
        Playlist served = new Playlist.PlaylistExpander("Audio59355", "Served").addTracks(urls, urls, urls, urls).build();
        new Playlist.PlaylistLoader(served).save(app, "Audio59355.playlist");
        cache = ServiceRunner.bindCache();
        controller = Robolectric.buildActivity(Audio59355.class).setup();
        // Lets the bound cache finish its work before any test taps.
        ServiceRunner.runAll(cache);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLoadReplacedByAnotherTapEndsWithoutAnError() throws Exception {
        ListView list = controller.get().findViewById(R.id.tracks);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // ProgressDialog extends AlertDialog, so the second check is needed to wait for the result
        // dialog and not the loading one.
        ServiceRunner.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        // No toast means the load replaced by the second tap reported no error; the screen keeps
        // the second track's url.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(server.base + "b.mp3", controller.get().trackUrl);
    }

    @Test
    public void aCacheErrorShowsItsMessageOnlyWhenItHasOne() {
        cache.broadcastError();
        // Idling the main looper delivers the broadcast before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        cache.broadcastErrorMessage("http://127.0.0.1/a.mp3", "Disk full");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disk full", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goingAwayUnregistersUnbindsAndReleasesThePlayer() {
        Audio59355 screen = controller.get();
        String path = app.getFilesDir() + "/a.mp3";
        // Registers a 5000 ms length for this path so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.play(path);
        ShadowApplication shadow = shadowOf(app);
        // Counted before destroy; the assertions below expect exactly one receiver fewer and one
        // unbound connection.
        int receivers = shadow.getRegisteredReceivers().size();

        controller.destroy();

        assertEquals(receivers - 1, shadow.getRegisteredReceivers().size());
        assertEquals(1, shadow.getUnboundServiceConnections().size());
        assertNull(screen.player);
        assertTrue(screen.isDestroyed());
    }
}
