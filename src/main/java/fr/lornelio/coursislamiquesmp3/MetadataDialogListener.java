/*
 * Receives extracted metadata for an item, removes the progress dialog, fills the activity's
 * track-info fields and shows the track-info dialog.
 */
package fr.lornelio.coursislamiquesmp3;

final class MetadataDialogListener implements TrackInfoListener
{
	final Audio63370 audio;
	final AudioItem item;
	
	MetadataDialogListener(Audio63370 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackInfo result)
    {
    	// Get rid of the progress dialog
    	audio.removeDialog(Audio63370.DIALOG_GET_METADATA);
    	audio.pendingTrackInfoItem = null;
    	
		// Set the displayed track information
		audio.trackInfoTitle = item.getTitle();
    	// A null result leaves artist, album and year empty. The title and description come from
    	// the item in both cases, never from the tags.
    	if (result != null)
    	{
    		audio.trackInfoArtist = result.getArtist();
    		audio.trackInfoAlbum = result.getAlbum();
    		audio.trackInfoYear = result.getYear();
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	
    	// File metadata has no stream statistics, so the stream text is cleared.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.getDetails();
    	
		// The offset is reset so a scroll to trackInfoScrollY starts the new dialog at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoLoadTask = null;
		audio.showDialog(Audio63370.DIALOG_TRACK_INFO);
    }
}
