/*
 * Does the same job as the Audio63370 handler for an Audio63378 activity. It removes
 * GET_TRACK_INFO_DIALOG, turns the stream statistics into a title and a five-line status text,
 * clears the tag fields, and opens TRACK_INFO_DIALOG.
 */
package fr.lornelio.coursislamiquesmp3;

final class StreamInfoHandler63378 implements StreamInfoListener
{
	final Audio63378 audio;
	final AudioItem item;
	
	StreamInfoHandler63378(Audio63378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
    	audio.removeDialog(Audio63378.GET_TRACK_INFO_DIALOG);
    	audio.pendingTrackInfoItem = null;
		
    	// Null and the shared empty instance, compared by reference, both fall back to the bare
    	// item title with no stream text.
    	if (streamInfo != null && streamInfo != StreamInfo.empty())
    	{
    		String separator = System.getProperty("line.separator");

    		if (streamInfo.getSongTitle().length() > 0)
    			audio.trackInfoTitle = item.getTitle() + separator + separator + streamInfo.getSongTitle();
    		else
    			audio.trackInfoTitle = item.getTitle();
    		
    		// Any nonzero status counts as online. Each later line comes from its own formatted
    		// string resource and is joined by the platform line separator.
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
    	
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoDescription = item.getDetails();
    	
		// The scroll offset is reset and the flag set before TRACK_INFO_DIALOG is requested.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The finished loader is released here, unlike the Audio63370 handler, which clears
		// trackInfoLoadTask instead.
		audio.infoLoader = null;
		audio.showDialog(Audio63378.TRACK_INFO_DIALOG);
	}
}
