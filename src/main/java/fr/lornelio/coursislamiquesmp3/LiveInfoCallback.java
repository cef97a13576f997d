package fr.lornelio.coursislamiquesmp3;

/**
 * Fills the track info fields from a live stream's status, then shows dialog 2.
 *
 */
final class LiveInfoCallback implements StreamInfoListener {
	/** The parent activity window. */
	final Audio63527 activity;

	/** The item to retrieve from. */
	final AudioItem item;

	LiveInfoCallback(Audio63527 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		activity.removeDialog(3);
		Audio63527.clearTrackInfoItem(activity);
		if((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String NEW_LINE = System.getProperty("line.separator");
			// A known song title goes two line separators below the item title.
			if(streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + NEW_LINE + NEW_LINE + streamInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// A status of 0 reads as offline and any other value as online.
			activity.trackInfoShoutcast = (streamInfo.getStatus() != 0
					? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline)) + NEW_LINE
					+ activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
							streamInfo.getUniqueListeners()) + NEW_LINE
					+ activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + NEW_LINE
					+ activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + NEW_LINE
					+ activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// A stream has no tags.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDetails();
		Audio63527.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio63527.clearInfoTask(activity);
		activity.showDialog(2);
	}
}
