/*
 * Walks the activity's playlist on a background thread, brings each cache-service entry in line
 * with the cache preferences and the player state, and redraws the list only if some entry
 * changed. With the audio service bound, entries left PLAYING or STREAMING that are not the
 * current track are set to STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED.
 * Without the service, only completion flags are reconciled. Both loops stop early once the task
 * is cancelled.
 */
package fr.lornelio.coursislamiquesmp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
{
	Audio63370 audio;
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean listNeedsRefresh = false;
		
		if (audio.playlist != null && audio.cacheService != null)
		{
			boolean autoDelete = CachePreferences.isAutoDeleteEnabled();
			boolean limitQueue = CachePreferences.isAutoDownloadEnabled();
			
			if (audio.audioService != null)
			{
				boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				// When the service plays a different playlist, currentTrack is AudioItem.empty(),
				// and each sameTrack below is compared against that empty item.
				AudioItem currentTrack = (samePlaylist == true) ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				for (int i = 0, playlistSize = audio.playlist.size(); i < playlistSize && !isCancelled(); ++i)
				{
					AudioItem item = audio.playlist.getItem(i);
					
					if (item != null)
					{
						String cacheID = item.getUri();
						boolean sameTrack = item.isSameAs(currentTrack);

						if (audio.cacheService.hasItem(cacheID))
						{
							CacheItem cacheEntry = audio.cacheService.getItem(cacheID);
							
							if (cacheEntry.isComplete())
							{
								// Removed unless auto-delete is on and the cached file is still wanted
								if (!(autoDelete && audio.isDownloaded(cacheID)))
								{
									audio.cacheService.setComplete(cacheID, false);
									listNeedsRefresh = true;
								}
							}
							
							CacheState status = cacheEntry.getState();
							
							// With auto-download on, queued items whose file is missing are requested again
							if (limitQueue && status == CacheState.QUEUED)
							{
								if (item.isDownloadable() && audio.isDownloaded(cacheID) == false)
								{
									audio.cacheService.requestDownload(item.getUri(), false, false);
								}
							} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
								// An entry still marked live from an earlier track, or from
								// another playlist, is reset to STOPPED. The current track is
								// marked again just below, so it ends with one live state.
								if (samePlaylist == false || sameTrack == false)
								{
									audio.cacheService.setStatus(cacheID, CacheState.STOPPED);
									listNeedsRefresh = true;
								}
							}
						}
	
						// Make sure the playing item is visually indicated
						// in the list
						if (samePlaylist == true && sameTrack == true)
						{
							// A current track that is neither playing nor paused gets no new
							// status and keeps whatever it had.
							if (audio.audioService.isPlaying() == true)
							{
								// If we're streaming...
								if (audio.audioService.isStreaming() == true)
								{
								    audio.cacheService.setStatus(cacheID, CacheState.STREAMING);
									listNeedsRefresh = true;
								} else {
								    // Add the playing icon
									audio.cacheService.setStatus(cacheID, CacheState.PLAYING);
									listNeedsRefresh = true;
								}
							} else {
								// Mark the item as paused
								if (audio.audioService.isPaused() == true)
								{
								    audio.cacheService.setStatus(cacheID, CacheState.PAUSED);
									listNeedsRefresh = true;
								}
							}
						}
					}
				}
			} else {
				for (int i = 0, playlistSize = audio.playlist.size(); i < playlistSize && !isCancelled(); ++i)
				{
					AudioItem item = audio.playlist.getItem(i);
					
					if (item != null)
					{
						String cacheID = item.getUri();
						
						if (audio.cacheService.hasItem(cacheID))
						{
							CacheItem cacheEntry = audio.cacheService.getItem(cacheID);
							
							if (cacheEntry.isComplete())
							{
								// Removed unless auto-delete is on and the cached file is still wanted
								if (!(autoDelete && audio.isDownloaded(cacheID)))
								{
									audio.cacheService.setComplete(cacheID, false);
									listNeedsRefresh = true;
								}
							}
						}
					}
				}
			}
		}
		
		// True only when at least one cache entry was changed; onPostExecute uses it to decide
		// whether to redraw.
		return new Boolean(listNeedsRefresh);
	}
	
	@Override
    protected void onPostExecute(Boolean result)
    {
		// Runs on the UI thread, so the adapter can be notified directly; a cancelled task skips
		// the redraw.
		if (isCancelled() == false && result.booleanValue() == true)
		{
			ListAdapter adapter = audio.getListAdapter();
			
			if (adapter != null)
				((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onCancelled()
	{
		;
	}
}
