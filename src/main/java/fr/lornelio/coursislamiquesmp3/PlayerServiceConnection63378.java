package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Binds Audio63378 to the player service and reconciles the two playlists before the list refresh
 * starts.
 */
final class PlayerServiceConnection63378 implements ServiceConnection
{
	final Audio63378 audio;
	
	PlayerServiceConnection63378(Audio63378 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// Bound to the service; cast the IBinder and get the service instance
		ServiceBinder binder = (ServiceBinder) service;
		audio.audioService = (AudioService) binder.getService();
		audio.serviceBound = true;

		audio.updateSeekBar();

		// A paused service is shown as paused as soon as the binding is made.
		if (audio.audioService.getPlayerState() == PlayerState.Paused)
			audio.progressTimer.startBlinking();

		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();

			// Check to see if the service has a list
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				// A missing or empty service playlist is replaced by the activity's list, which is
				// then prepared.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylistState();
				audio.audioService.setLogger(false);
			} else {
				// Matching lists make the activity and the adapter adopt the service's instance.
				// Lists that differ are left unchanged on both sides.
				if (audio.playlist.hasSameTracks(servicePlaylist) == true)
				{
					// Swap in the service's playlist and continue
					audio.playlist = servicePlaylist;
					audio.audioService.syncPlaylistState();
					audio.audioService.setLogger(false);

					// Force our changed list into the adapter
					ListAdapter adapter = audio.getListAdapter();
					if (adapter != null)
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
				}
			}
			
			// The pending sync runs after the swap, so it acts on the list now in use.
			if (audio.needsPlaylistSync == true)
			{
				audio.playTrack(0);
				audio.needsPlaylistSync = false;
			}
		}
		
		// The mode indicators are updated even when the activity has no playlist.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// audioService is not cleared; only the flag changes.
		audio.serviceBound = false;
	}
}
