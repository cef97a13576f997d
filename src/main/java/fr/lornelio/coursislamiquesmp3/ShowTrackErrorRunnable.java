package fr.lornelio.coursislamiquesmp3;

/**
 * Shows dialog 2 with only the item's title and description, when its file can't be read.
 *
 */
final class ShowTrackErrorRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63527 activity;

	/** The target item. */
	final AudioItem item;

	ShowTrackErrorRunnable(Audio63527 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio63527.clearTrackInfoItem(activity);
		Audio63527.clearInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		Audio63527.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
