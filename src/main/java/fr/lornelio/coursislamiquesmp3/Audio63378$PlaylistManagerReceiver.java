/*
 * Applies the results of Audio63378_PlaylistManager to the Audio63378 activity. A loaded or
 * expanded playlist is taken from the manager's static current playlist, given the stored shuffle
 * and repeat modes, attached to the audio service and shown in the list. A failed load starts an
 * expansion, which ends in PLAYLIST_EXPANDED or an ERROR broadcast; both hide the progress
 * indicator on the refresh item. Only a loaded playlist is saved back here, and only then are the
 * seek bar and pause blink restored.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63378$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio63378 activity;
    
    public Audio63378$PlaylistManagerReceiver(Audio63378 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the activity's playlist is replaced, so it compares the service's
            // playlist with the one the screen showed until now. It is true when the service has
            // no playlist or the same one, and stays false without a bound service.
            boolean isPlaying = false;
            if (activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
            }
            // The modes are read from the shared preferences, so the user's current choice
            // overrides any modes stored with the loaded playlist.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getShuffleMode();
            // The manager hands its result over through a static field instead of the intent; a
            // null result leaves the screen unchanged.
            Playlist loadedPlaylist = Audio63378_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                activity.attachPlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // savePlaylist sets the manager's current playlist to this one again and starts an
                // asynchronous save.
                activity.savePlaylist();
                // isPlaying can be true only when audioService was non-null above, so the service
                // calls below run only with a bound service.
                if (isPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
                activity.updateSeekBar();
                // When the service is paused on this playlist, the current time blinks again as it
                // would after a Paused state broadcast.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    if (activity.progressTimer != null) {
                        activity.progressTimer.startBlinking();
                    }
                }
            }
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so a new one is built from the resource arrays by
            // an expansion.
            activity.expandPlaylist();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaying = false;
            if (activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio63378_PlaylistManager.getCurrentPlaylist();
            // The same steps as for a load, except that nothing is saved here, because the
            // expansion request already asks the manager to save, and the seek bar is left as it
            // is.
            if (loadedPlaylist != null) {
            	activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
        		activity.attachPlaylist(activity.playlist);
        		activity.updateList(activity.getListView());
        		activity.updateShuffleIndicator(activity.getShuffleMode());
        		activity.updateRepeatIndicator(activity.getRepeatMode());
                if (isPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
            }                    
    		// Runs whether or not the manager returned a playlist, so the progress indicator does
    		// not stay on after an expansion.
    		activity.hideProgress();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.ERROR".equals(action)) {
            // When present, the STATUS extra must name a PlaylistStatus constant; only
            // ERROR_EXPANDING is acted on, by hiding the progress indicator started for the
            // expansion.
            String statusStr = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;
                default:
                    break;
                }                           
            }
        }
    }
}
