package fr.lornelio.coursislamiquesmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file in the background and reports them to the
 * listener on the UI thread. Any failure gives TrackInfo.empty().
 */
public final class UrlInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackMetadataSource
{
	private TrackInfoListener listener;

	public UrlInfoTask(TrackInfoListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			String uri = params[0];
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				mmr.setDataSource(uri, new HashMap<String, String>());
			else
				mmr.setDataSource(uri);
			// As in MediaMetadataTask, the artist falls back to the album artist.
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackMetadataBuilder()
				.artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.build();
		} catch (RuntimeException re) {
			re.printStackTrace();
			return TrackInfo.empty();
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if (!isCancelled() && listener != null)
			listener.onTrackMetadata(trackInfo);
	}

	@Override
	protected void onCancelled()
	{
		listener = null;
	}
}
