/*
 * Checks Playlist's saved-file form and its cancellation. A PlaylistLoader built around a playlist
 * saves it, and an empty PlaylistLoader loads the file, after which createPlaylist builds the
 * result. The first test checks that awkward text and null fields come back exactly as saved. The
 * second checks that a cancelled saver, loader or expander does nothing.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	
	
	
	@Test
	public void fileKeepsLineBreaksBackslashesAndMissingFields() throws Exception
	{
		// The values include backslash sequences, a newline, a carriage return, a null author and
		// description, and a space in the url. Each must come back unchanged after a save and
		// load.
		final Playlist playlist = new Playlist.PlaylistExpander("id\\0", "Two\nlines").setDescription("a\\nb\r")
				.setCreated(1234L).addTracks(new String[] {"http://127.0.0.1/a b.mp3"}, new String[] {"\\0"},
						new String[] {null}, new String[] {"audio/mpeg"}).build();
		new Playlist.PlaylistLoader(playlist).save(this.app, "odd.dat");
		
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(this.app, "odd.dat");
		final Playlist loaded = loader.createPlaylist(this.app);
		assertEquals(Arrays.asList("id\\0", "Two\nlines", "a\\nb\r", null, 1234L),
				Arrays.asList(loaded.getId(), loaded.getTitle(), loaded.getDescription(), loaded.getAuthor(),
						loaded.getCreated()));
		final AudioItem track = loaded.getTracks().get(0);
		assertEquals(Arrays.asList("http://127.0.0.1/a b.mp3", "\\0", null, "audio/mpeg"),
				Arrays.asList(track.getUrl(), track.getTitle(), track.getDescription(), track.getType()));
		// Loading records the file's modification time in lastModified.
		assertEquals(this.app.getFileStreamPath("odd.dat").lastModified(), loader.lastModified);
	}
	
	
	
	@Test
	public void cancelledLoaderAndExpanderStop() throws Exception
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		expander.addTracks(new String[] {"u1"}, new String[] {"t1"}, new String[] {"d1"}, new String[] {"x"});
		new Playlist.PlaylistLoader(expander.build()).save(this.app, "one.dat");
		
		final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("other", "Other")
				.addTracks(new String[] {"u2"}, new String[] {"t2"}, new String[] {"d2"}, new String[] {"x"}).build());
		// A saver marked CANCELLED before save must leave one.dat as written above. Loading it
		// therefore still gives "id", not "other".
		saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		saver.save(this.app, "one.dat");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(this.app, "one.dat");
		assertEquals("id", loader.createPlaylist(this.app).getId());
		
		final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A loader cancelled before load reports cancelled rather than failed, and builds no
		// playlist.
		cancelled.load(this.app, "one.dat");
		assertTrue(cancelled.isCancelled());
		assertFalse(cancelled.hasFailed());
		assertNull(cancelled.createPlaylist(this.app));
		
		expander.cancel();
		assertTrue(expander.isCancelled());
		// After cancel, build gives null instead of a playlist.
		assertNull(expander.build());
	}
}
