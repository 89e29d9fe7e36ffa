package com.Prisanix.SheikhNabilAlAwadi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. A playlist is made by a {@link PlaylistExpander} or read from a file in
 * the app's private files by a {@link PlaylistLoader}, which also writes it.
 */
public class Playlist
{
	private final String id;
	private final String title;
	private final String description;
	private final String author;
	private final long created;
	private final List<AudioItem> tracks;
	
	
	
	private Playlist(final String id, final String title, final String description, final String author,
			final long created, final List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.author = author;
		this.created = created;
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
	}
	
	
	
	public String getId()
	{
		return this.id;
	}
	
	
	
	public String getTitle()
	{
		return this.title;
	}
	
	
	
	public String getDescription()
	{
		return this.description;
	}
	
	
	
	public String getAuthor()
	{
		return this.author;
	}
	
	
	
	public long getCreated()
	{
		return this.created;
	}
	
	
	
	public List<AudioItem> getTracks()
	{
		return this.tracks;
	}
	
	
	
	/**
	 * Builds a new playlist from the attributes and tracks given to it. A cancel from another
	 * thread stops {@link #addTracks} between tracks and makes {@link #build} return null.
	 */
	public static class PlaylistExpander
	{
		private enum Step
		{
			STARTED, EXPANDING, EXPANDED
		}
		
		private final String id;
		private final String title;
		private String description;
		private String author;
		private long created = System.currentTimeMillis();
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		
		private volatile Step step = Step.STARTED;
		private volatile boolean cancelled;
		
		
		
		public PlaylistExpander(final String id, final String title)
		{
			this.id = id;
			this.title = title;
		}
		
		
		
		public PlaylistExpander setDescription(final String description)
		{
			this.description = description;
			return this;
		}
		
		
		
		public PlaylistExpander setAuthor(final String author)
		{
			this.author = author;
			return this;
		}
		
		
		
		public PlaylistExpander setCreated(final long created)
		{
			this.created = created;
			return this;
		}
		
		
		
		/**
		 * Replaces the tracks gathered so far with the given ones.
		 */
		public PlaylistExpander setTracks(final List<AudioItem> tracks)
		{
			this.tracks.clear();
			this.tracks.addAll(tracks);
			return this;
		}
		
		
		
		/**
		 * Adds one track per entry of files, its title, description and type taken from the same
		 * index of the other arrays.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types)
		{
			this.step = Step.EXPANDING;
			for (int i = 0; i < files.length && !this.cancelled; i++)
			{
				this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}
		
		
		
		/**
		 * @return the new playlist, or null if the expander was cancelled
		 */
		public Playlist build()
		{
			this.step = Step.EXPANDING;
			final Playlist playlist = new Playlist(this.id, this.title, this.description, this.author, this.created,
					this.tracks);
			this.step = Step.EXPANDED;
			return this.cancelled ? null : playlist;
		}
		
		
		
		public void cancel()
		{
			this.cancelled = true;
		}
		
		
		
		public boolean isCancelled()
		{
			return this.cancelled;
		}
		
		
		
		public boolean isStarted()
		{
			return !this.cancelled && this.step == Step.STARTED;
		}
		
		
		
		public boolean isExpanding()
		{
			return !this.cancelled && this.step == Step.EXPANDING;
		}
	}
	
	
	
	/**
	 * Reads a playlist from, and writes one to, a file in the app's private files. The file is
	 * UTF-8 text, one field a line: a header, then id, title, description, author, created and the
	 * number of tracks, then url, title, description and type of each track. A backslash, a
	 * newline and a carriage return in a field are written as \\, \n and \r; a null field as \0.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}
		
		private static final String HEADER = "PLAYLIST 1";
		private static final String NULL_FIELD = "\\0";
		
		/**
		 * Another thread may set this to CANCELLED; a load or save then stops at its next field.
		 */
		public volatile LoaderState state = LoaderState.READY;
		
		/**
		 * When the file last loaded was written, in milliseconds since the epoch.
		 */
		public long lastModified;
		
		private Playlist playlist;
		
		
		
		public PlaylistLoader()
		{
		}
		
		
		
		public PlaylistLoader(final Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		
		
		/**
		 * Reads the playlist in the given private file.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file can't be read or is not a playlist
		 */
		public void load(final Context context, final String filename) throws IOException
		{
			this.setState(LoaderState.LOADING);
			try
			{
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
				try
				{
					this.lastModified = context.getFileStreamPath(filename).lastModified();
					if (!HEADER.equals(reader.readLine()))
					{
						throw new IOException("Not a playlist file: " + filename);
					}
					final String id = readField(reader);
					final String title = readField(reader);
					final String description = readField(reader);
					final String author = readField(reader);
					final long created = Long.parseLong(readField(reader));
					final int count = Integer.parseInt(readField(reader));
					final List<AudioItem> tracks = new ArrayList<AudioItem>();
					for (int i = 0; i < count; i++)
					{
						if (this.state == LoaderState.CANCELLED)
						{
							return;
						}
						tracks.add(new AudioItem(readField(reader), readField(reader), readField(reader),
								readField(reader)));
					}
					this.playlist = new Playlist(id, title, description, author, created, tracks);
					this.setState(LoaderState.LOADED);
				}
				finally
				{
					reader.close();
				}
			}
			catch (final NumberFormatException e)
			{
				this.setState(LoaderState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			}
			catch (final IOException e)
			{
				this.setState(LoaderState.FAILED);
				throw e;
			}
		}
		
		
		
		/**
		 * @return the playlist this loader last read, or the one it was made with
		 */
		public Playlist createPlaylist(final Context context)
		{
			return this.playlist;
		}
		
		
		
		/**
		 * Writes the playlist to the given private file, replacing it. A cancel before the last
		 * track is written leaves the file as it was.
		 */
		public void save(final Context context, final String filename) throws IOException
		{
			this.setState(LoaderState.SAVING);
			final StringBuilder text = new StringBuilder(HEADER).append('\n');
			appendField(text, this.playlist.getId());
			appendField(text, this.playlist.getTitle());
			appendField(text, this.playlist.getDescription());
			appendField(text, this.playlist.getAuthor());
			appendField(text, Long.toString(this.playlist.getCreated()));
			appendField(text, Integer.toString(this.playlist.getTracks().size()));
			for (final AudioItem item : this.playlist.getTracks())
			{
				if (this.state == LoaderState.CANCELLED)
				{
					break;
				}
				appendField(text, item.getUrl());
				appendField(text, item.getTitle());
				appendField(text, item.getDescription());
				appendField(text, item.getType());
			}
			if (this.state == LoaderState.CANCELLED)
			{
				return;
			}
			
			try
			{
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(text.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
			}
			catch (final IOException e)
			{
				this.setState(LoaderState.FAILED);
				throw e;
			}
			this.setState(LoaderState.SAVED);
		}
		
		
		
		public boolean isLoading()
		{
			return this.state == LoaderState.LOADING;
		}
		
		
		
		public boolean isSaving()
		{
			return this.state == LoaderState.SAVING;
		}
		
		
		
		public boolean isCancelled()
		{
			return this.state == LoaderState.CANCELLED;
		}
		
		
		
		public boolean hasFailed()
		{
			return this.state == LoaderState.FAILED;
		}
		
		
		
		/**
		 * Moves to the given state unless another thread has cancelled this loader.
		 */
		private void setState(final LoaderState next)
		{
			if (this.state != LoaderState.CANCELLED)
			{
				this.state = next;
			}
		}
		
		
		
		private static void appendField(final StringBuilder text, final String field)
		{
			if (field == null)
			{
				text.append(NULL_FIELD);
			}
			else
			{
				text.append(field.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
			}
			text.append('\n');
		}
		
		
		
		private static String readField(final BufferedReader reader) throws IOException
		{
			final String line = reader.readLine();
			if (line == null)
			{
				throw new EOFException("Playlist file ends too early");
			}
			if (NULL_FIELD.equals(line))
			{
				return null;
			}
			final StringBuilder field = new StringBuilder(line.length());
			for (int i = 0; i < line.length(); i++)
			{
				final char c = line.charAt(i);
				if (c == '\\' && i + 1 < line.length())
				{
					final char next = line.charAt(++i);
					field.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
				}
				else
				{
					field.append(c);
				}
			}
			return field.toString();
		}
	}
}
