package fr.lornelio.coursislamiquesmp3;

/**
 * Callback for async task, displays info.
 * 
 *
 */
final class StreamMetadataCallbackB implements StreamInfoListener {

	/** The parent activity window. */
	final Audio63753 activity;
	
	/** The item to retrieve from. */
	final AudioItem item;
	
	/**
	 * Called to create the callback.
	 * 
	 * @param activity the parent activity
	 * @param item the item retrieving
	 */
	StreamMetadataCallbackB(Audio63753 activity, AudioItem item) {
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
		activity.removeDialog(Audio63753.DIALOG_GETTING_TRACK_INFO_ID);
		// The "getting track info" dialog is removed and the load state reset whether or not stream
		// info arrived.
		activity.pendingTrackInfoItem = null;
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(Audio63753.DIALOG_TRACK_INFO_ID);
	}

}
