/*
 * Under Robolectric, checks that tapping the one track of a saved playlist prepares the player
 * without starting it and shows a dialog with the track's url and length. Each test gets its own
 * TrackServer, which is stopped after it.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio59698 prepares its player on a tapped track, without playing it, and shows its duration. */
@RunWith(RobolectricTestRunner.class)
public class Audio59698Test {

    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTappedTrackIsPreparedNotPlayedAndDialogTwoShowsItsDuration() throws Exception {
        String url = server.base + "a.mp3";
        // Every source reports 65000 ms; 65 seconds is 1 minute 5 seconds, so the dialog is
        // expected to end in "01:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        Playlist playlist = new Playlist.PlaylistExpander("Audio59698", "Served")
                .addTracks(new String[] {url}, new String[] {"A"}, new String[] {"Track A"}, new String[] {"audio/mpeg"}).build();
        // Saved before the activity is built so the file is in private storage when the screen
        // starts.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio59698.playlist");
        AudioCacheService cache = ServiceRunner.bindCache();
        Audio59698 screen = Robolectric.buildActivity(Audio59698.class).setup().get();
        ServiceRunner.runAll(cache);

        shadowOf(screen.<ListView>findViewById(R.id.tracks)).performItemClick(0);
        // The assertions wait until the screen has filled in trackDuration.
        ServiceRunner.await(() -> screen.trackDuration.length() > 0);

        // PREPARED rather than STARTED shows that the tap only prepared the player.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(screen.player).getState());
        String text = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(text, text.contains(url) && text.endsWith("01:05"));
    }
}
