/*
 * Closes the getting-track-info dialog, fills the activity's track info fields from a file's tags,
 * clears the pending item and the lookup task, then shows the track info dialog.
 */
package fr.lornelio.coursislamiquesmp3;

/**
 * Callback for async task, displays info.
 *
 */
final class TrackInfoCallback63753 implements TrackInfoListener {

	/** The parent activity window. */
	final Audio63753 activity;

	/** The item to retrieve from. */
	final AudioItem item;

	TrackInfoCallback63753(Audio63753 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackMetadata(TrackInfo trackInfo) {
		activity.removeDialog(Audio63753.DIALOG_GETTING_TRACK_INFO_ID);
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		// Null track info blanks the tags, so a previous track's values are not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		// ScrollToTopRunnable reads this value when it runs, so the new info opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(Audio63753.DIALOG_TRACK_INFO_ID);
	}
}
