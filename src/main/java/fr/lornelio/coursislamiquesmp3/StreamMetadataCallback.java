package fr.lornelio.coursislamiquesmp3;

/**
 * Callback for async task, displays info.
 * 
 *
 */
final class StreamMetadataCallback implements StreamInfoListener {

	/** The parent activity window. */
	final Audio63585 activity;
	
	/** The item to retrieve from. */
	final AudioItem item;
	
	/**
	 * Called to create the callback.
	 * 
	 * @param activity the parent activity
	 * @param item the item retrieving
	 */
	StreamMetadataCallback(Audio63585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Handles the stream info.
	 *
	 * @param streamInfo the stream info
	 */
	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		// reset the display 
		activity.removeDialog(Audio63585.DIALOG_GET_TRACK_INFO);
		// Dialog 3 is removed and the load state reset whether or not stream info arrived.
		Audio63585.clearTrackInfoItem(activity);
		// format the strings
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String NEW_LINE = System.getProperty("line.separator");

			// A non-empty stream title goes under the item title, separated by two line
			// separators.
			if (streamInfo.getSongTitle().length() > 0)
				 activity.trackInfoTitle = (item.getTitle() + NEW_LINE + NEW_LINE + streamInfo.getSongTitle());
			else
				activity.trackInfoTitle = item.getTitle();

			 // A status of 0 reads as offline and any other value as online; every line except the
			 // bitrate ends with the platform line separator.
			 activity.trackInfoShoutcast = (new StringBuilder())
			.append(streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(NEW_LINE)
			.append(activity.getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(NEW_LINE)
			.append(activity.getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(streamInfo.getPeakListeners())})).append(NEW_LINE)
			.append(activity.getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(streamInfo.getMaxListeners())})).append(NEW_LINE)
			.append(activity.getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(streamInfo.getBitrate())})).toString();

		}
		else
		{
			// Reached for null and for the StreamInfo.empty() instance; other instances take the
			// branch above even when their fields are empty.
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		
		// These fields are shared on the activity, so they are blanked to keep a previous track's
		// values from showing.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDetails();
		
		// prepare the output
		Audio63585.resetTrackInfoScrollY(activity);
		// The flag is set before clearInfoTask and showDialog, so both see the track info as
		// showing.
		activity.showingTrackInfo = true;
		Audio63585.clearInfoTask(activity);
		activity.showDialog(Audio63585.DIALOG_TRACK_INFO);
	}

}
