/*
 * Tests each screen activity as a user meets it: found through the launcher query, built and
 * resumed by Robolectric, then driven by tapping its track list. Every test has a local
 * TrackServer, a media player shadow that gives every source a fixed duration, and a bound
 * AudioCacheService that the screen's own bindService reaches. open runs whatever the screen
 * starts against that cache. After a tap, the tests wait for either dialog 2 or a toast.
 * Audio59354 is expected to show track text from its playlist, where the other screens load track
 * information.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each screen as a user meets it: started by its launcher entry, with a track server on 127.0.0.1. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio59354"},
            {"Audio59355"},
            {"Audio59357"},
            {"Audio59478"},
            {"Audio59479"},
            {"Audio59480"},
            {"Audio59481"},
            {"Audio59695"},
            {"Audio59696"},
            {"Audio59697"},
            {"Audio59698"},
            {"Audio59700"},
            {"Audio59867"},
            {"Audio59875"},
            {"Audio59876"},
            {"Audio60043"},
            {"Audio60044"},
            {"Audio60045"},
            {"Audio60047"},
            {"Audio76415"},
            {"Audio76416"},
            {"Audio76417"},
            {"Audio76512"},
            {"Audio76520"},
            {"Audio76582"},
        });
    }

    /**
     * Shared prefix of activity class names and the cache's extra names.
     */
    private static final String P = "com.Prisanix.SheikhNabilAlAwadi.";

    private final String name;
    private Application app;
    private TrackServer server;
    private String base;
    private AudioCacheService cache;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackServer();
        base = server.base;
        // Every data source reports a 5000 ms duration with no preparation delay, so playback can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Bound before any screen opens, so the screen's bindService gets this instance and the
        // tests can inspect its table.
        cache = ServiceRunner.bindCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen by its launcher entry, as the launcher does, and runs what it starts. */
    private AudioActivity open() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // Only resolved launcher activities are matched. A screen without a launcher entry fails
        // the assertion below instead of being built directly.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if ((P + name).equals(info.activityInfo.name)) {
                intent = new Intent(launcher).setComponent(new ComponentName(app, info.activityInfo.name));
            }
        }
        assertNotNull(name + " is a launcher entry", intent);
        @SuppressWarnings("unchecked")
        Class<? extends AudioActivity> type = (Class<? extends AudioActivity>) Class.forName(P + name);
        // setup runs create, start and resume. runAll then delivers anything the screen started to
        // the bound cache.
        ActivityController<? extends AudioActivity> controller = Robolectric.buildActivity(type, intent).setup();
        ServiceRunner.runAll(cache);
        return controller.get();
    }

    /** Saves a playlist of the given urls under the screen's playlist file, as its manager would. */
    private void savePlaylist(String... urls) throws Exception {
        // Served tracks are titled "Served i" and described "Served track i", so they can be told
        // apart from a screen's resource tracks.
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Served " + i;
            descriptions[i] = "Served track " + i;
            types[i] = "audio/mpeg";
        }
        Playlist playlist = new Playlist.PlaylistExpander(name, "Served").addTracks(urls, titles, descriptions, types).build();
        // The file is named after the screen plus ".playlist", the same file the first test
        // expects each screen to write.
        new Playlist.PlaylistLoader(playlist).save(app, name + ".playlist");
    }

    private static List<String> shown(Activity activity) {
        ListView list = activity.findViewById(R.id.tracks);
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            // Compared against title lists, so each list item's string form must be its title.
            items[i] = String.valueOf(list.getItemAtPosition(i));
        }
        return Arrays.asList(items);
    }

    /** Taps a track and waits for what the tap leads to: dialog 2, or a toast. */
    private AlertDialog tap(AudioActivity activity, int position) throws Exception {
        shadowOf(activity.<ListView>findViewById(R.id.tracks)).performItemClick(position);
        return awaitInfo();
    }

    private static AlertDialog awaitInfo() throws Exception {
        // Waits until either dialog 2 or a toast appears. It then drains the main looper once more
        // so that anything posted by the same step has run.
        ServiceRunner.await(() -> info() != null || ShadowToast.getTextOfLatestToast() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return info();
    }

    /** Dialog 2, when it shows. */
    private static AlertDialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is also an AlertDialog, so it is ruled out here. Otherwise the loading
        // dialog would be returned as dialog 2.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String text(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private boolean loadsTrackInfo() {
        // Audio59354 is the one screen expected to show playlist text instead of loading track
        // information.
        return !"Audio59354".equals(name);
    }

    @Test
    public void opensToItsPlaylistThenLoadsItsSavedFile() throws Exception {
        AudioActivity first = open();
        // On first open, the list shows the screen's own titles array, named from its lowercased
        // name plus "_titles". The screen also writes its playlist file. On the next open, the
        // saved two-track file replaces that list.
        assertEquals(Arrays.asList(app.getResources().getStringArray(first.getResources()
                .getIdentifier(name.toLowerCase() + "_titles", "array", app.getPackageName()))), shown(first));
        assertTrue(app.getFileStreamPath(name + ".playlist").exists());

        savePlaylist(base + "a.mp3", base + "b.mp3");
        assertEquals(Arrays.asList("Served 0", "Served 1"), shown(open()));
    }

    @Test
    public void tappingATrackShowsItsInformation() throws Exception {
        String url = base + "tagged.mp3";
        // Tags are registered for this url with empty headers. They show only if the screen reads
        // metadata from the same url.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tag genre");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "Tag year");
        savePlaylist(url);
        AudioActivity activity = open();

        shadowOf(activity.<ListView>findViewById(R.id.tracks)).performItemClick(0);
        if (loadsTrackInfo()) {
            // Right after the tap, before any looping, a screen that loads track info is expected
            // to show a progress dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        AlertDialog dialog = awaitInfo();

        assertNotNull(dialog);
        // The dialog text is passed as the assertion message, so a failure shows what the dialog
        // actually said.
        assertTrue(text(dialog), text(dialog).contains(loadsTrackInfo() ? "Tag " : "Served track 0"));
    }

    @Test
    public void aTrackWhoseServerIsDownShowsAToast() throws Exception {
        // The server is stopped before the screen opens, so fetching track information fails. A
        // screen that loads info must then show the unable_to_get_track_info toast, and no dialog
        // 3.
        server.stop();
        savePlaylist(base + "down.mp3");
        AudioActivity activity = open();
        AlertDialog dialog = tap(activity, 0);

        if (loadsTrackInfo()) {
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
        } else {
            // This screen shows a track as its playlist gives it, without asking its server.
            assertNotNull(dialog);
        }
    }

    @Test
    public void playDownloadsThenPlaysAndDeleteRemovesTheFile() throws Exception {
        String url = base + "play.mp3";
        savePlaylist(url);
        AudioActivity activity = open();

        // The positive button starts the download and playback. runAll lets the cache finish the
        // download before the file and the player's STARTED state are checked.
        tap(activity, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceRunner.runAll(cache);
        assertTrue(cache.isCached(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        MediaPlayer player = activity.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The negative button deletes the cached file. Deletion completes in the background, so
        // the test waits for the item to leave the cache.
        tap(activity, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceRunner.await(() -> !cache.isCached(url));
        assertFalse(file.exists());
    }

    @Test
    public void cancelDownloadStopsADownloadInProgress() throws Exception {
        String url = base + "slow.mp3";
        savePlaylist(url);
        AudioActivity activity = open();
        AlertDialog dialog = tap(activity, 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The downloader is started by hand, so it is still mid-download when the neutral button
        // cancels. runAll then drives the cache and that same downloader.
        android.app.Service downloader = ServiceRunner.start(shadowOf(app).getNextStartedService());
        ServiceRunner.await(() -> cache.getItemStatus(url) == CacheItem.Status.DOWNLOADING);
        tap(activity, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ServiceRunner.runAll(cache, downloader);

        assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(url));
        assertFalse(cache.isCached(url));
    }
}
