/*
 * Runs the same checks against each playlist manager class, once per listed id. The class, action
 * and broadcast names are all built from the id. setUp registers a receiver for the manager's five
 * broadcasts and clears the manager's current playlist. run builds a fresh service and feeds it a
 * batch of intents while its worker looper is held, then drains the worker and main loopers. The
 * received list therefore holds exactly that batch's broadcasts, in order. The managers name their
 * static getter, setter and status reader differently, so call finds them through reflection by
 * signature.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs every screen's playlist manager through its jobs, by the action, extra and broadcast names
 * the screens use.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PKG = "com.Prisanix.SheikhNabilAlAwadi";
	/**
	 * Extra names carry no id, so the same keys serve every manager. Actions and broadcasts, by
	 * contrast, include Audio plus the id.
	 */
	private static final String EXTRA = PKG + ".PlaylistManager.extra.";
	private static final String FILE = "playlist.dat";
	
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> managers()
	{
		final List<Object[]> managers = new ArrayList<Object[]>();
		// Each id is built into the class name Audio<id>_PlaylistManager and into resource array
		// names such as audio<id>_files. A manager is tested only if its id appears here.
		for (final String id : new String[] {"59354", "59355", "59357", "59478", "59479", "59480", "59481",
				"59695", "59696", "59697", "59698", "59700", "59867", "59875", "59876", "60043", "60044", "60045",
				"60047", "76415", "76416", "76417", "76512", "76520", "76582"})
		{
			managers.add(new Object[] {id});
		}
		return managers;
	}
	
	private final String id;
	/**
	 * Each entry is the broadcast action's last dot segment, followed by "/" and the STATUS extra
	 * when one is present, for example "PLAYLIST_NOT_LOADED/NOT_FOUND". run clears the list before
	 * each batch.
	 */
	private final List<String> received = new ArrayList<String>();
	private Application app;
	private Class<? extends Service> manager;
	
	
	
	public PlaylistManagerTest(final String id)
	{
		this.id = id;
	}
	
	
	
	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception
	{
		this.app = RuntimeEnvironment.getApplication();
		// Class.forName fails setUp for any listed id that has no matching manager class.
		this.manager = (Class<? extends Service>) Class.forName(PKG + ".Audio" + this.id + "_PlaylistManager");
		final IntentFilter filter = new IntentFilter();
		for (final String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(PKG + ".Audio" + this.id + ".PlaylistManager.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (status == null ? "" : "/" + status));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Each test begins with no current playlist in the manager.
		this.setCurrent(null);
	}
	
	
	
	@Test
	public void expandedPlaylistIsSavedAndLoadedBack() throws Exception
	{
		this.run(this.load());
		// With no saved file yet, the first load reports NOT_FOUND.
		this.assertBroadcasts("PLAYLIST_NOT_LOADED/NOT_FOUND");
		
		// The current playlist holds one hand-made track. Expanding appends the tracks from the
		// id's four resource arrays after it.
		this.setCurrent(new Playlist.PlaylistExpander("list" + this.id, "Audio " + this.id).setDescription("About")
				.setAuthor("Author").setCreated(42L).addTracks(new String[] {"http://127.0.0.1/first.mp3"},
						new String[] {"First"}, new String[] {"One"}, new String[] {"audio/mpeg"}).build());
		// With SAVE_AFTER_EXPANDING set, one EXPAND intent yields PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED, and leaves the stored status SAVED.
		this.run(this.expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", FILE));
		this.assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, this.status());
		
		this.setCurrent(null);
		this.run(this.load());
		this.assertBroadcasts("PLAYLIST_LOADED");
		final Playlist loaded = this.current();
		assertEquals(Arrays.asList("list" + this.id, "Audio " + this.id, "About", "Author", 42L),
				Arrays.asList(loaded.getId(), loaded.getTitle(), loaded.getDescription(), loaded.getAuthor(),
						loaded.getCreated()));
		assertEquals("http://127.0.0.1/first.mp3", loaded.getTracks().get(0).getUrl());
		final String[][] arrays = {this.array("files"), this.array("titles"), this.array("descriptions"),
				this.array("types")};
		// The hand-made track comes first and each resource row follows it. With three resource
		// files, for example, the loaded list has four tracks, and track i + 1 matches row i of
		// all four arrays.
		assertEquals(1 + arrays[0].length, loaded.getTracks().size());
		for (int i = 0; i < arrays[0].length; i++)
		{
			final AudioItem track = loaded.getTracks().get(i + 1);
			assertEquals(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
					Arrays.asList(track.getUrl(), track.getTitle(), track.getDescription(), track.getType()));
		}
	}
	
	
	
	@Test
	public void savedPlaylistGoesStaleAfterADay() throws Exception
	{
		this.setCurrent(new Playlist.PlaylistExpander("saved" + this.id, "Saved").build());
		this.run(this.intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		this.assertBroadcasts("PLAYLIST_SAVED");
		
		this.setCurrent(null);
		// Ages the saved file by 25 hours (25 × 3600 × 1000 ms). With no MAX_AGE_MILLISECS extra,
		// the following load answers STALE.
		assertTrue(this.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000));
		this.run(this.load());
		this.assertBroadcasts("PLAYLIST_NOT_LOADED/STALE");
		
		// With MAX_AGE_MILLISECS set to 0, the same 25-hour-old file loads.
		this.run(this.load().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		this.assertBroadcasts("PLAYLIST_LOADED");
		assertEquals("saved" + this.id, this.current().getId());
	}
	
	
	
	@Test
	public void loadAndExpandErrorsAreBroadcast() throws Exception
	{
		// A LOAD without FILENAME and an EXPAND without resource ids each come back as ERROR
		// broadcasts, not PLAYLIST_NOT_LOADED.
		this.run(this.intent("LOAD"));
		this.assertBroadcasts("ERROR/ERROR_LOADING");
		
		this.run(this.expand());
		this.assertBroadcasts("ERROR/ERROR_EXPANDING");
		
		// A readable file that is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING,
		// unlike the missing filename above.
		final FileOutputStream out = this.app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist\n".getBytes("UTF-8"));
		out.close();
		this.run(this.load());
		this.assertBroadcasts("PLAYLIST_NOT_LOADED/ERROR_LOADING");
	}
	
	
	
	@Test
	public void cancelStopsLoadAndExpansion() throws Exception
	{
		// Both intents are started before the held worker runs anything, so the cancel has already
		// been requested when the load is worked on.
		this.run(this.load(), this.intent("CANCEL"));
		this.assertBroadcasts("ERROR/CANCELLED_LOADING");
		
		final Playlist empty = new Playlist.PlaylistExpander("list" + this.id, "Audio " + this.id).build();
		this.setCurrent(empty);
		this.run(this.expand(), this.intent("CANCEL"));
		this.assertBroadcasts("ERROR/CANCELLED_EXPANDING");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.status());
		// A cancelled expansion must leave the current playlist as the very same object it was
		// before.
		assertEquals(empty, this.current());
	}
	
	
	
	@Test
	public void statusHelpersReadTheStoredStatus() throws Exception
	{
		for (final PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
				PlaylistStatus.SAVING, PlaylistStatus.SAVED})
		{
			// Writes the status straight into the manager's shared preferences under STATUS. The
			// helpers are thus checked against the stored value alone, without running the
			// manager.
			this.app.getSharedPreferences(PKG + ".Audio" + this.id + ".PlaylistManager", Context.MODE_PRIVATE).edit()
					.putString("STATUS", s.name()).commit();
			assertEquals(s, this.status());
			assertEquals(s == PlaylistStatus.EXPANDING, this.ask("isExpanding"));
			assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, this.ask("isLoadingOrExpanding"));
			assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, this.ask("isSavingOrExpanding"));
		}
	}
	
	
	
	/**
	 * Starts the manager with the intents, in order, while its worker is held, then lets the worker
	 * and the main thread run, as the system does when a screen sends them in a row.
	 */
	private void run(final Intent... intents)
	{
		this.received.clear();
		// Building with intents[0] gives the service its first intent. Each intent then gets its
		// own start id, counting from 1, as consecutive starts do.
		final ServiceController<? extends Service> service = Robolectric.buildService(this.manager, intents[0]).create();
		// The service's worker looper. Pausing it keeps every start queued until all of them have
		// been handed over.
		final Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).pause();
		for (int i = 0; i < intents.length; i++)
		{
			service.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// The worker drains first so its broadcasts get sent. Then the main looper runs,
		// delivering them to the receiver.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroying the service means the next run builds a new instance.
		service.destroy();
	}
	
	
	
	private Intent intent(final String action)
	{
		return new Intent(this.app, this.manager).setAction(PKG + ".Audio" + this.id + ".PlaylistManager.action." + action);
	}
	
	
	
	private Intent load()
	{
		return this.intent("LOAD").putExtra(EXTRA + "FILENAME", FILE);
	}
	
	
	
	private Intent expand()
	{
		return this.intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", this.arrayId("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", this.arrayId("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.arrayId("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.arrayId("types"));
	}
	
	
	
	private int arrayId(final String kind)
	{
		return this.app.getResources().getIdentifier("audio" + this.id + "_" + kind, "array", PKG);
	}
	
	
	
	private String[] array(final String kind)
	{
		return this.app.getResources().getStringArray(this.arrayId(kind));
	}
	
	
	
	private void assertBroadcasts(final String... expected)
	{
		assertEquals(Arrays.asList(expected), this.received);
	}
	
	
	
	/**
	 * The manager's own static method (each manager names its getter, setter and status reader
	 * its own way) picked by its signature.
	 */
	private Object call(final Class<?> returns, final Class<?> parameter, final Object argument) throws Exception
	{
		for (final Method m : this.manager.getDeclaredMethods())
		{
			// Methods named is… are left out, so the boolean helpers are never taken for the
			// getter, setter or status reader. The first match wins, and getDeclaredMethods
			// returns methods in no fixed order.
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
					&& Arrays.equals(m.getParameterTypes(), parameter == null ? new Class<?>[0] : new Class<?>[] {parameter})
					&& !m.getName().startsWith("is"))
			{
				m.setAccessible(true);
				return parameter == null ? m.invoke(null) : m.invoke(null, argument);
			}
		}
		// A missing method fails the test instead of returning null.
		throw new AssertionError("no such method in " + this.manager);
	}
	
	
	
	private void setCurrent(final Playlist playlist) throws Exception
	{
		this.call(void.class, Playlist.class, playlist);
	}
	
	
	
	private Playlist current() throws Exception
	{
		return (Playlist) this.call(Playlist.class, null, null);
	}
	
	
	
	private PlaylistStatus status() throws Exception
	{
		// The status reader takes a ContextWrapper, and the Application passed here is one.
		return (PlaylistStatus) this.call(PlaylistStatus.class, ContextWrapper.class, this.app);
	}
	
	
	
	private boolean ask(final String helper) throws Exception
	{
		// The boolean helpers share one name across managers, so they are looked up by name rather
		// than through call.
		return (Boolean) this.manager.getDeclaredMethod(helper, ContextWrapper.class).invoke(null, this.app);
	}
}
