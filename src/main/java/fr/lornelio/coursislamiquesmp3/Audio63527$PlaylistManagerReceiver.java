/*
 * Applies the results of Audio63527_PlaylistManager work to the activity. LOADED and EXPANDED
 * share one path: the manager's current playlist replaces the activity's own, the repeat and
 * shuffle modes stored in preferences are reapplied, and the playlist goes to the service through
 * applyPlaylist before the list and indicators are redrawn. NOT_LOADED starts a rebuild through
 * expandPlaylist. That rebuild's EXPANDED or ERROR reply then hides the progress spinner that
 * expandPlaylist showed.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists produced by Audio63527_PlaylistManager. The playlist itself is read from the
 * manager's static field, not from the intent.
 */
public class Audio63527$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The activity whose playlist, service reference and UI helpers are updated.
     */
    final Audio63527 activity;

    public Audio63527$PlaylistManagerReceiver(Audio63527 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This flag must be computed before activity.playlist is replaced, because it compares
            // the service against the old playlist. A service holding no playlist also counts as a
            // match, and the flag stays false while no service is bound.
            boolean serviceActivityHasSamePlaylist = false;
            if(activity.audioService != null) {
                if(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    serviceActivityHasSamePlaylist = true;
                }
            }
            // The modes are read from preferences before the loaded playlist is adopted, and then
            // overwrite whatever modes the stored file carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // A null playlist means the manager has nothing to hand over, and this broadcast then
            // changes nothing.
            Playlist playlist = Audio63527_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();
                // savePlaylist puts this same playlist back into the manager's static field and
                // asks for a SAVE to the playlist file.
                activity.savePlaylist();
                // The flag is true only when audioService was non-null above, so the service calls
                // here have a target.
                if(serviceActivityHasSamePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
                activity.updateSeekBar();
                // A paused service gets the blinking time display back, matching the Paused
                // handling in the service receiver.
                if(activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startProgressTimer();
                }
            }
        }
        else if("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so the playlist is rebuilt from the track arrays. The
            // result comes back as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This follows the LOADED path, except that it does not call savePlaylist.
            // expandPlaylist asks the manager to save after expanding.
            boolean serviceActivityHasSamePlaylist = false;
            if(activity.audioService != null) {
                if(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    serviceActivityHasSamePlaylist = true;
                }
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist playlist = Audio63527_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();
                if(serviceActivityHasSamePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
            }
            // The spinner is hidden even when the manager supplied no playlist.
            activity.hideProgressAction();
        }
        else if("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
        }
        else if("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusCodeString = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
            if(statusCodeString != null) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
                switch(status) {
                    // ERROR_EXPANDING is the only status that clears the spinner shown by
                    // expandPlaylist; other error statuses are ignored.
                    case ERROR_EXPANDING:
                        activity.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
