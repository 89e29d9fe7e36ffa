package com.Prisanix.SheikhNabilAlAwadi;

/**
 * One track of a {@link Playlist}: where its file is, its title, its description and its type.
 */
public class AudioItem
{
	private final String url;
	private final String title;
	private final String description;
	private final String type;
	
	
	
	public AudioItem(final String url, final String title, final String description, final String type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	
	
	public String getUrl()
	{
		return this.url;
	}
	
	
	
	public String getTitle()
	{
		return this.title;
	}
	
	
	
	public String getDescription()
	{
		return this.description;
	}
	
	
	
	public String getType()
	{
		return this.type;
	}
}
