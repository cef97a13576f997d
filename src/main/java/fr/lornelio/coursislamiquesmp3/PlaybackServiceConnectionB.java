package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the playback service.
 *
 */
final class PlaybackServiceConnectionB implements ServiceConnection {
	/** The parent activity window. */
	final Audio63753 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	PlaybackServiceConnectionB(Audio63753 activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs on bind: resumes a paused player and reconciles the activity and service playlists.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// the service is up, bind it to the helper object
		activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		// Set before refreshSeekBar and the refresh calls that follow.
		activity.serviceBound = true;
		activity.refreshSeekBar();
		// show player state for initial sync
		Audio63753.refreshStatus();
		// if the player state is paused, resume playback
		if(activity.audioService.getPlayerState() == PlayerState.Paused) {
			// A player found paused is resumed right on connect.
			Audio63753.resumePlayback(activity);
		}
		// if the service playlist is missing or empty, give it the local playlist,
		// otherwise use the service playlist when it differs
		if((activity.playlist != null) && (activity.audioService != null)) {
			// check for problems
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A null or empty service playlist takes the local one, and the local list index is
			// then applied to it.
			if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// replace missing or empty playlist
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlaylistPosition(Audio63753.getCurrentListIndex());
			} else {
				// When both lists are non-empty and differ, the service list wins and replaces
				// both the local list and the adapter contents.
				if(activity.playlist.isDifferentFrom(servicePlaylist)) {
					// attach the existing list
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setPlaylistPosition(Audio63753.getCurrentListIndex());
					// sync the audio list adapter
					Audio63753.getCurrentListIndex();
					PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
					if(listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
				}
			}
			// sync the visible list
			Audio63753.getCurrentListIndex();
			// The visible list is re-synced only when the activity has flagged that it needs it.
			if(activity.needsListRefresh) {
				Audio63753.syncPlaylist(activity);
				// update the highlight
				Audio63753.refreshPlaybackState(activity);
			}
		}
		// Runs even when no local playlist is set.
		Audio63753.updateControls(activity);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its reference.
		activity.serviceBound = false;
	}
}
