/*
 * Shows the track-info dialog with only the item's title and details. It first removes the
 * progress dialog, clears the pending load state and the artist, album, year and stream fields,
 * and resets the scroll offset.
 */
package fr.lornelio.coursislamiquesmp3;

final class NoInfoDialogRunnable implements Runnable
{
	final Audio63370 audio;
	final AudioItem item;
	
	NoInfoDialogRunnable(Audio63370 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	public final void run()
	{
        audio.removeDialog(Audio63370.DIALOG_GET_METADATA);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoLoadTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetails();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio63370.DIALOG_TRACK_INFO);
    }
}
