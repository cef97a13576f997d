/*
 * Handles the playlist manager service's replies for this activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both adopt the manager's current playlist, reapply the stored repeat and order
 * modes, hand the playlist to the audio service and rebuild the list and indicators.
 * PLAYLIST_NOT_LOADED starts an expansion, whose result returns as PLAYLIST_EXPANDED. The spinner
 * shown by expandPlaylist is hidden on EXPANDED or on an ERROR_EXPANDING status, and
 * PLAYLIST_SAVED is ignored.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63575$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio63575 activity;

  public Audio63575$PlaylistManagerReceiver(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Computed before activity.playlist is replaced, so it compares the service's playlist with
      // the old one. It is true when the service has no playlist or holds that same one, and false
      // without a service.
      boolean applyNewPlaylist = (this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
      // The stored preferences win over whatever modes the loaded playlist carried.
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistOrder();
      Playlist newPlaylist = Audio63575_PlaylistManager.getCurrentPlaylist();
      // A null playlist changes nothing and, in this branch, saves nothing.
      if (newPlaylist != null)
      {
        this.activity.playlist = newPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        this.activity.syncServicePlaylist(this.activity.playlist);
        this.activity.restoreListState(this.activity.getListView());
        this.activity.updateShuffleIndicator(this.activity.getPlaylistOrder());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
        // Only the loaded branch saves here; the expand request built in expandPlaylist carries
        // SAVE_AFTER_EXPANDING instead.
        this.activity.savePlaylist();
        if (applyNewPlaylist)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylistState();
        }
        this.activity.updateSeekBar();

        // A paused service gets the elapsed time blinking again after the UI refresh.
        if ((this.activity.audioService != null) && (this.activity.isPlayingThisPlaylist()) && (this.activity.audioService.getPlayerState() == PlayerState.Paused))
        {
          if (this.activity.progressTimer != null) {
            this.activity.progressTimer.startBlinking();
          }
        }
      }
    }
    else if ("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // With no stored playlist, it is rebuilt from the resource arrays through expandPlaylist.
      this.activity.expandPlaylist();
    }
    else if ("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      boolean applyNewPlaylist = (this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistOrder();
      Playlist newPlaylist = Audio63575_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        this.activity.playlist = newPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        this.activity.syncServicePlaylist(this.activity.playlist);
        this.activity.restoreListState(this.activity.getListView());
        this.activity.updateShuffleIndicator(this.activity.getPlaylistOrder());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
        if (applyNewPlaylist)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylistState();
        }
      }
      // Hidden even when the manager gave no playlist, so the spinner never stays up after an
      // expansion reply.
      this.activity.hideExpandingProgress();
    }
    else if (!"fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {
      if ("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws on a STATUS that is not a PlaylistStatus name; statuses other than
          // ERROR_EXPANDING have no effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
          case ERROR_EXPANDING:
            this.activity.hideExpandingProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }
}
