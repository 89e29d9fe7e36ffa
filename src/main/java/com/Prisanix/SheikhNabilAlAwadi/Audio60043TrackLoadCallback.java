/*
 * Listener that passes a loaded track, with its item, to the outer onTrackInfoLoaded and records
 * the id of a failed track.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60043TrackLoadCallback implements TrackLoader.TrackLoadListener {
	final AudioItem item;
	final Audio60043 outer;

	Audio60043TrackLoadCallback(Audio60043 audio60043x, AudioItem audioItem) {
		outer = audio60043x;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		outer.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String trackId, int resultCode) {

		// Only codes -3 and -1 store the id in failedTrackId. Every other code leaves it as it
		// was.
		switch (resultCode) {
			case -3:
			case -1:
				// remember the track whose info could not be obtained
				outer.failedTrackId = trackId;
				break;
			default:
				break;
		}
	}
}
