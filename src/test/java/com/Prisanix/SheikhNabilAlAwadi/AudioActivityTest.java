package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the common screen does beside its jobs: the cache's errors, and letting go when it goes. */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    private Application app;
    private AudioCacheService cache;
    private ActivityController<Audio59355> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cache = ServiceRunner.bindCache();
        controller = Robolectric.buildActivity(Audio59355.class).setup();
        ServiceRunner.runAll(cache);
    }

    @Test
    public void aCacheErrorShowsItsMessageOnlyWhenItHasOne() {
        cache.broadcastError();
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.play(path);
        ShadowApplication shadow = shadowOf(app);
        int receivers = shadow.getRegisteredReceivers().size();

        controller.destroy();

        assertEquals(receivers - 1, shadow.getRegisteredReceivers().size());
        assertEquals(1, shadow.getUnboundServiceConnections().size());
        assertNull(screen.player);
        assertTrue(screen.isDestroyed());
    }
}
