/*
 * Background task that walks the activity's playlist and brings each track's cache entry in line
 * with the player. It clears completion flags, requests queued downloads, stops entries that are
 * no longer current and marks the current track as playing, streaming or paused. doInBackground
 * returns whether any entry changed, and onPostExecute refreshes the list adapter only in that
 * case and only when the task was not cancelled. It reads the activity's playlist, cacheService
 * and audioService fields on the background thread.
 */
package fr.lornelio.coursislamiquesmp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheUpdateTask extends AsyncTask {
    /**
     * Set by the creator before execute; doInBackground dereferences it without a null check.
     */
    Audio63378 activity;

    // Brings the cache entries of the playlist in line with the player state
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service nothing is touched and false is returned.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean autoDelete = CachePreferences.isAutoDeleteEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                boolean inCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // The player's current item is read only when the service holds this same
                // playlist; otherwise an empty item is compared against.
                AudioItem currentItem = inCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                int i = 0;
                // Cancellation is checked before each item, so a cancel stops the walk between
                // items while changes already made stay in place.
                while (i < count && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        // Items with no cache entry skip these checks, but the playback status
                        // block below still runs for them.
                        if (this.activity.cacheService.hasItem(url)) {
                            CacheItem cache = this.activity.cacheService.getItem(url);
                            // A flag is cleared unless auto-delete is on and the cached file
                            // exists.
                            if (cache.isComplete() && !(autoDelete && this.activity.isTrackCached(url))) {
                                this.activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                            CacheState cacheState = cache.getState();
                            // A queued entry triggers a download only with auto-download on, a
                            // downloadable item and a non-local track; a queued entry with
                            // auto-download off matches neither branch and is left as is.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLocal()) {
                                    this.activity.cacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!inCurrentPlaylist || !itemIsCurrent)) {
                                this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current track: playing over a stream gives STREAMING, playing
                        // otherwise gives PLAYING, paused gives PAUSED, and any other player state
                        // leaves the status unchanged.
                        if (inCurrentPlaylist && itemIsCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // With no player service bound, only completion flags are cleared and no status is
                // changed.
                int count = this.activity.playlist.size();
                changed = false;
                int i = 0;
                while (i < count && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (this.activity.cacheService.hasItem(url)
                                && this.activity.cacheService.getItem(url).isComplete()
                                && !(autoDelete && this.activity.isTrackCached(url))) {
                            this.activity.cacheService.setComplete(url, false);
                            changed = true;
                        }
                    }
                    i++;
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The refresh happens only if the run was not cancelled and reported a change, which
        // avoids needless list redraws.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing, so a cancelled run leaves the list unrefreshed even if some entries changed.
     */
    @Override
    protected final void onCancelled() {
    }
}
