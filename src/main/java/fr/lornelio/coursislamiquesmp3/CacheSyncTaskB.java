package fr.lornelio.coursislamiquesmp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Async task to maintain the cache state as the list changes.
 *
 */
final class CacheSyncTaskB extends AsyncTask {

	/** The parent activity window. */
	Audio63585 activity;
	
	/**
	 * Sets the cache state for all playlist items.
	 */
	@Override
	protected Object doInBackground(Object[] vargs) {
		// Stays false when the playlist or cache service is missing, so onPostExecute leaves the
		// list alone.
		boolean hasChanges = false;
		// if services are not ready, do nothing, don't consider flagging current cache state as changed
		if((activity.playlist != null) && (activity.audioCacheService != null)) {
			// The preferences are read once per run, so a change made during the loop only takes
			// effect on the next run.
			boolean forceRemove = CachePreferences.isAutoDeleteEnabled();
			boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
			// if audio service is not ready, only update cache state, do not do download
			if(activity.audioService != null) {
				// for each playlist item, update the cache state
				boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// get the current item, defaults to empty item if not playing
				AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				// get the playlist size, loop the playlist
				int numItems = activity.playlist.size();
				// Cancellation is checked before each item, so a cancelled run may leave earlier
				// items updated and later ones untouched.
				for(int i = 0; i < numItems; i++) {
					if(isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if(item != null) {
						String itemId = item.getUri();
						// isCurrent only counts together with isPlaying, so when another playlist
						// is playing no item here gets a live state.
						boolean isCurrent = item.isSameAs(currentItem);
						// check the audio cache state - fix states that are out of whack
						if(activity.audioCacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
							// clear the complete flag unless delete is set and the item is in use
							if(cacheItem.isComplete() && !(forceRemove && Audio63585.isCachedFilePresent(activity, itemId))) {
								activity.audioCacheService.setComplete(itemId, false);
								hasChanges = true;
							}
							// check queued state, request download if auto-download is on
							CacheState cacheState = cacheItem.getState();
							// The download request does not set hasChanges, so a queued item alone
							// never triggers a redraw.
							if(autoDownload && (cacheState == CacheState.QUEUED)) {
								// if item is remote and its file is missing, request the download
								if(item.isRemote() && !Audio63585.isCachedFilePresent(activity, itemId)) {
									activity.audioCacheService.requestDownload(item.getUri(), false, false);
								}
							} else {
								// update playing or streaming states that are out of whack, or stopped
								if((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									// PLAYING or STREAMING is kept only for the current item of
									// the playlist the service is playing; any other item is reset
									// to STOPPED.
									if(!(isPlaying && isCurrent)) {
										activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}
						}
						// update the queue state if active
						if(isPlaying && isCurrent) {
							// A current item that is neither playing nor paused keeps whatever
							// state was set above.
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
									hasChanges = true;
								} else {
									activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
									hasChanges = true;
								}
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
			} else {
				// no audio, only update the complete flags
				int numItems = activity.playlist.size();
				// Without the audio service, only the complete flags are touched; playing states
				// and downloads wait for a run with the service bound.
				for(int i = 0; i < numItems; i++) {
					if(isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if(item != null) {
						String itemId = item.getUri();
						if(activity.audioCacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
							if(cacheItem.isComplete()) {
								// clear the complete flag unless delete is set and the item is in use
								if(!(forceRemove && Audio63585.isCachedFilePresent(activity, itemId))) {
									activity.audioCacheService.setComplete(itemId, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			}
		}
		// The result is boxed here and unboxed in onPostExecute.
		return new Boolean(hasChanges);
	}

	/**
	 * Cancelled.
	 */
	@Override
	protected void onCancelled() {
	}
	
	/**
	 * Post execute, redraw the list if changed.
	 */
	@Override
	protected void onPostExecute(Object result) {
		// if not cancelled and changes detected, redraw the list
		Boolean hasChanges = (Boolean)result;
		// The list is redrawn only when at least one cache state was changed.
		if(!isCancelled() && hasChanges) {
			// The adapter must extend BaseAdapter for the cast below; a null adapter means there
			// is no list to redraw.
			ListAdapter adapter = activity.getListAdapter();
			if(adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
