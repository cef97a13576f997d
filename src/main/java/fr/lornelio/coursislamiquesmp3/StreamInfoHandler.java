/*
 * Receives stream server statistics for an item, removes the metadata progress dialog, builds the
 * track-info title and stream text from the statistics, and shows the track-info dialog. Tag
 * fields are cleared, since a stream supplies none.
 */
package fr.lornelio.coursislamiquesmp3;

final class StreamInfoHandler implements StreamInfoListener
{
	final Audio63370 audio;
	final AudioItem item;
	
	StreamInfoHandler(Audio63370 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
    	audio.removeDialog(Audio63370.DIALOG_GET_METADATA);
    	audio.pendingTrackInfoItem = null;
		
    	// Both null and the shared empty instance count as no data; the empty instance is matched
    	// by reference, not by content.
    	if (streamInfo != null && streamInfo != StreamInfo.empty())
    	{
    		String separator = System.getProperty("line.separator");

    		// A non-empty song title is appended after a blank line, giving the item title, an
    		// empty line, then the song title.
    		if (streamInfo.getSongTitle().length() > 0)
    			audio.trackInfoTitle = item.getTitle() + separator + separator + streamInfo.getSongTitle();
    		else
    			audio.trackInfoTitle = item.getTitle();
    		
    		// Builds five lines: online or offline status, with any nonzero status counting as
    		// online; current and unique listeners; peak listeners; maximum listeners; and
    		// bitrate. Each line is formatted by its own string resource.
    		audio.trackInfoShoutcast = ((streamInfo.getStatus() != 0) ?
    			audio.getString(R.string.metadata_status_online) :
    			audio.getString(R.string.metadata_status_offline)) + separator +
    			audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
    			streamInfo.getUniqueListeners()) + separator +
    			audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + separator +
    			audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + separator +
    			audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
    	} else {
			// Set the displayed track information
    		audio.trackInfoTitle = item.getTitle();
    		audio.trackInfoShoutcast = "";
    	}
    	
		// These are cleared in both branches, so no values from an earlier track remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoDescription = item.getDetails();
    	
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoLoadTask = null;
		audio.showDialog(Audio63370.DIALOG_TRACK_INFO);
	}
}
