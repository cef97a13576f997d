package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * On bind, stores the service, reconciles the activity's playlist with the service's, and then
 * updates the mode indicators.
 */
final class PlayerServiceConnection implements ServiceConnection
{
	final Audio63370 audio;
	
	PlayerServiceConnection(Audio63370 audio) {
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

		// Reflects a paused service in the UI as soon as the binding is made.
		if (audio.audioService.getPlayerState() == PlayerState.Paused)
			audio.progressTimer.startBlinking();

		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();

			// Check to see if the service has a list
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				// A service with no playlist, or an empty one, takes the activity's list and
				// prepares it.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylistState();
				audio.audioService.setLogger(false);
			} else {
				// When the lists match, the service's instance is adopted so both sides share one
				// object, and the adapter is pointed at it. When they differ, neither side changes
				// here.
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
			
			// A pending sync runs after any swap, so it acts on the list now in use.
			if (audio.needsPlaylistSync == true)
			{
				audio.playTrack(0);
				audio.needsPlaylistSync = false;
			}
		}
		
		// The mode indicators are updated even when the activity has no playlist.
		audio.updateShuffleIcon(audio.getShuffleMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the flag is cleared; audioService still holds the old reference.
		audio.serviceBound = false;
	}
}
