/*
 * Exercises the track loader and track metadata against a local TrackServer under Robolectric.
 * Each test gets a fresh server, sends a load to the shared listener, and then calls await, which
 * pumps the main looper until one result lands in results. A callback that runs off the main
 * thread records a marker string instead of its value, so every value assertion also checks the
 * thread. Results are taken one at a time, so each call must be awaited before the next.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {
	private TrackServer server;
	private String base;
	private final List<Object> results = new ArrayList<>();

	/**
	 * Errors are recorded as a boxed Integer code, which is why assertEquals(-1, await()) compares
	 * against the int directly.
	 */
	private final TrackLoader.TrackLoadListener listener = new TrackLoader.TrackLoadListener() {
		@Override
		public void onTrackLoaded(TrackInfo info) {
			add(info);
		}

		@Override
		public void onError(String url, int errorCode) {
			add(errorCode);
		}
	};

	private void add(Object result) {
		results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
	}

	@Before
	public void startServer() throws Exception {
		server = new TrackServer();
		base = server.base;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Sleeps and idles the main looper in 10 ms steps for up to 5 s. It then requires exactly one
	 * result, so a second callback delivered in the same idle pass also fails the test.
	 */
	private Object await() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, results.size());
		return results.remove(0);
	}

	@Test
	public void loadsAnAudioTrack() throws Exception {
		new TrackLoader().load(base + "track.mp3", listener);
		TrackInfo info = (TrackInfo) await();
		assertEquals(base + "track.mp3", info.getUrl());
		assertEquals("audio/mpeg", info.getContentType());
	}

	/**
	 * One loader is reused: a 404 gives -1, a text/html page -3, a cancel right after load -2, and
	 * a load against the stopped server -1 again.
	 */
	@Test
	public void reportsMissingUnreachableNotAudioAndCancelled() throws Exception {
		TrackLoader loader = new TrackLoader();
		loader.load(base + "missing.mp3", listener);
		assertEquals(-1, await());
		loader.load(base + "page.html", listener);
		assertEquals(-3, await());
		loader.load(base + "track.mp3", listener);
		loader.cancel();
		assertEquals(-2, await());
		server.stop();
		loader.load(base + "track.mp3", listener);
		assertEquals(-1, await());
	}

	@Test
	public void handsTheTagsOrNullToTheCallback() throws Exception {
		// Tags are registered with the Robolectric shadow only for this exact URL's data source,
		// so the untagged URL yields a null metadata callback.
		String url = base + "track.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		MetadataCallback callback = metadata -> add(metadata == null ? "none"
				: metadata.getTitle() + "|" + metadata.getArtist() + "|" + metadata.getAlbum() + "|"
						+ metadata.getGenre() + "|" + metadata.getYear());
		new TrackInfo(url, "audio/mpeg").loadMetadata(callback);
		assertEquals("Title|Artist|Album|Genre|2001", await());
		new TrackInfo(base + "untagged.mp3", "audio/mpeg").loadMetadata(callback);
		assertEquals("none", await());
	}
}
