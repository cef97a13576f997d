package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the playback service.
 *
 */
final class AudioServiceConnection implements ServiceConnection {
	/** The parent activity window. */
	final Audio63527 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	AudioServiceConnection(Audio63527 activity) {
		this.activity = activity;
	}

	/**
	 * Runs on bind: shows a paused player's state and reconciles the activity and service playlists.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		// if the player state is paused, show it paused
		if(activity.audioService.getPlayerState() == PlayerState.Paused) {
			activity.startProgressTimer();
		}
		if((activity.playlist != null) && (activity.audioService != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A null or empty service playlist takes the local one.
			if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylistState();
			} else if(activity.playlist.hasSameTracks(servicePlaylist)) {
				// attach the existing list, so the activity, the service and the adapter share it
				activity.playlist = servicePlaylist;
				activity.audioService.syncPlaylistState();
				PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
				if(listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
			}
			if(activity.listNeedsUpdate) {
				Audio63527.playFirstTrack(activity);
				Audio63527.clearListNeedsUpdate(activity);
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
