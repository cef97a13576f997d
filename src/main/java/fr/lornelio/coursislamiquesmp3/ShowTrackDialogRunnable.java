package fr.lornelio.coursislamiquesmp3;

/**
 * Called on the main thread to show the dialog.
 *
 */
final class ShowTrackDialogRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63585 activity;

	/** The target item. */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 * @param item the target audio item
	 */
	ShowTrackDialogRunnable(Audio63585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Sets up and displays the track info dialog.
	 */
	@Override
	public void run() {
		activity.removeDialog(Audio63585.DIALOG_GET_TRACK_INFO);
		Audio63585.clearTrackInfoItem(activity);
		// Here clearInfoTask runs before the fields are filled, while the info callbacks run it
		// after resetTrackInfoScrollY.
		Audio63585.clearInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		// Only the title and summary come from the item; all other fields are blanked.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		Audio63585.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63585.DIALOG_TRACK_INFO);
	}
}
