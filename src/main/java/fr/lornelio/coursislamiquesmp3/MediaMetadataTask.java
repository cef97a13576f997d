/*
 * Reads tag metadata from an asset file descriptor on a background thread and passes the resulting
 * TrackInfo to a listener on the UI thread. extractMetadata builds the result with
 * TrackMetadataBuilder. A null descriptor, or any runtime failure, gives TrackInfo.empty()
 * instead. Cancelling the task drops the listener, so no callback follows.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MediaMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackMetadataSource
{
	private TrackInfoListener listener;
	
	public MediaMetadataTask(TrackInfoListener listener) {
		super();
		this.listener = listener;
	}
	
	private static TrackInfo extractMetadata(AssetFileDescriptor... params)
	{
		// Only the first descriptor is used; a null one goes straight to the empty result.
		if (params[0] != null)
		{
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try
			{
				AssetFileDescriptor afd = params[0];
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				
				return new TrackMetadataBuilder()
					.title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch (RuntimeException re) {
				re.printStackTrace();
			} finally {
				try {
					// Sits in finally, so the retriever is released on every path, including after
					// the successful return above.
					mmr.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If everything failed, just return blank TrackInfo
		return TrackInfo.empty();
	}
	
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}
	
	@Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
    	// If the task was cancelled or there is no listener, don't invoke the callback
    	if (!isCancelled())
    	{
    		if (listener != null)
    			listener.onTrackMetadata(trackInfo);
    	}
    }
    
    @Override
    protected void onCancelled()
    {
    	// Release listener reference
    	listener = null;
    }
}
