package fr.lornelio.coursislamiquesmp3;

/**
 * Shows the track info dialog with the item's title and description only, when its asset can't
 * be read.
 *
 */
final class ShowErrorRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63753 activity;

	/** The target item. */
	final AudioItem item;

	ShowErrorRunnable(Audio63753 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio63753.DIALOG_GETTING_TRACK_INFO_ID);
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63753.DIALOG_TRACK_INFO_ID);
	}
}
