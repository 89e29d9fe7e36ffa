/*
 * Holds a track's title, artist, album, genre and year as read from its tags.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The tags read from a track.
 */
public class TrackMetadata
{
	private final String title;
	private final String artist;
	private final String album;
	private final String genre;
	/**
	 * Any of these may be null when the track lacks that tag; the year is kept as text.
	 */
	private final String year;

	TrackMetadata(String title, String artist, String album, String genre, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}

	public String getTitle()
	{
		return title;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getGenre()
	{
		return genre;
	}

	public String getYear()
	{
		return year;
	}
}
