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
	 * Runs on bind: shows a paused player's state and reconciles the activity and service playlists.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// the service is up, bind it to the helper object
		activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		// Set before refreshSeekBar and the refresh calls that follow.
		activity.serviceBound = true;
		activity.refreshSeekBar();
		// if the player state is paused, show it paused
		if(activity.audioService.getPlayerState() == PlayerState.Paused) {
			// A player found paused blinks its time right on connect.
			activity.startProgressTimer();
		}
		// if the service playlist is missing or empty, give it the local playlist,
		// otherwise use the service playlist when it has the same tracks
		if((activity.playlist != null) && (activity.audioService != null)) {
			// check for problems
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A null or empty service playlist takes the local one.
			if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// replace missing or empty playlist
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylistState();
				activity.audioService.setLogger(false);
			} else {
				// When both lists are non-empty and hold the same tracks, the service list replaces
				// both the local list and the adapter contents.
				if(activity.playlist.hasSameTracks(servicePlaylist)) {
					// attach the existing list
					activity.playlist = servicePlaylist;
					activity.audioService.syncPlaylistState();
					activity.audioService.setLogger(false);
					// sync the audio list adapter
					PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
					if(listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
				}
			}
			// The first track is started only when the activity has flagged it with needsListRefresh.
			if(activity.needsListRefresh) {
				activity.playTrack(0);
				// cleared, so the first track is started only once
				activity.needsListRefresh = false;
			}
		}
		// Runs even when no local playlist is set.
		activity.updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its reference.
		activity.serviceBound = false;
	}
}
