package fr.lornelio.coursislamiquesmp3;

/**
 * Fills the track info fields from a file's tags, then shows dialog 2.
 *
 */
final class TrackInfoCallback63527 implements TrackInfoListener {
	/** The parent activity window. */
	final Audio63527 activity;

	/** The item to retrieve from. */
	final AudioItem item;

	TrackInfoCallback63527(Audio63527 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackMetadata(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio63527.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// Null track info blanks the tags, so a previous track's values are not shown.
		if(trackInfo != null) {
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
		Audio63527.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio63527.clearInfoTask(activity);
		activity.showDialog(2);
	}
}
