package fr.lornelio.coursislamiquesmp3;

/**
 * Callback for async task, displays info.
 * 
 *
 */
final class TrackInfoCallback4 implements TrackInfoListener {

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
	TrackInfoCallback4(Audio63585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Handles the track info.
	 *
	 * @param trackInfo the track info
	 */
	@Override
	public void onTrackMetadata(TrackInfo trackInfo) {
		// reset the display 
		activity.removeDialog(Audio63585.DIALOG_GET_TRACK_INFO);
		// Dialog 3 is removed and the load state reset before the fields are filled.
		Audio63585.clearTrackInfoItem(activity);
		// format the strings
		activity.trackInfoTitle = item.getTitle();
		// Null track info blanks artist, album and year, so a previous track's values are not
		// shown.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum  = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear = "";
		}
		// The stream text is always empty for this callback.
		activity.trackInfoShoutcast = "";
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
