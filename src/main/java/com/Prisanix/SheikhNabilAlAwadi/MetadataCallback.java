package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Receives a track's tags, or null when it has none.
 */
public interface MetadataCallback
{
	void onMetadataLoaded(TrackMetadata metadata);
}
