package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, shows a paused player's state, reconciles the activity's playlist
 * with the service's and updates the mode indicators.
 */
final class PlayerServiceConnection3 implements ServiceConnection
{
  final Audio63575 activity;

  PlayerServiceConnection3(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service)
  {
    this.activity.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.activity.serviceConnected = true;
    this.activity.updateSeekBar();
    // A paused player blinks its elapsed time as soon as the binding is made.
    if ((this.activity.audioService.getPlayerState() == PlayerState.Paused) && (this.activity.progressTimer != null)) {
      this.activity.progressTimer.startBlinking();
    }
    if ((this.activity.playlist != null) && (this.activity.audioService != null))
    {
      Playlist servicePlaylist = this.activity.audioService.getPlaylist();
      // A service without a playlist, or with an empty one, takes the activity's; one with the
      // same tracks is adopted, so the activity, the service and the adapter share one instance.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.syncPlaylistState();
        this.activity.audioService.setLogger(false);
      }
      else if (this.activity.playlist.hasSameTracks(servicePlaylist))
      {
        this.activity.playlist = servicePlaylist;
        this.activity.audioService.syncPlaylistState();
        this.activity.audioService.setLogger(false);
        PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // A pending sync runs after the reconciliation, so it acts on the list now in use.
      if (this.activity.needsPlaylistSync)
      {
        this.activity.playTrackAt(0);
        this.activity.needsPlaylistSync = false;
      }
    }
    this.activity.updateShuffleIndicator(this.activity.getPlaylistOrder());
    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
  }

  @Override
  public final void onServiceDisconnected(ComponentName className)
  {
    // Only the flag is cleared; audioService keeps its reference.
    this.activity.serviceConnected = false;
  }
}
