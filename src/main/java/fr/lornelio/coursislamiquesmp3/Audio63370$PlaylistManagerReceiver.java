/*
 * Reacts to the playlist manager service's results for this screen. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it takes the playlist from Audio63370_PlaylistManager.getCurrentPlaylist(),
 * applies the shuffle and repeat modes stored in preferences, hands it to the audio service and
 * redraws the list. PLAYLIST_NOT_LOADED starts an expansion from the track resource arrays, whose
 * answer comes back here as PLAYLIST_EXPANDED or ERROR. The activity's playlist field is replaced
 * outright, so the list adapter and the service then work with the new object.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63370$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist field and views are replaced; fixed at construction.
     */
    final Audio63370 activity;

    public Audio63370$PlaylistManagerReceiver(Audio63370 active) {
        activity = active;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced: the service is given the new playlist
            // outright only when it holds none or holds the playlist this screen showed until now,
            // so a playlist started from elsewhere keeps playing.
            boolean applyNewPlaylist = false;
            if (activity.audioService != null) {
                applyNewPlaylist =
                        (activity.audioService.getPlaylist() == null ||
                             activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
                        );
            }
            Playlist newPlaylist;
            // Modes come from preferences, not from the loaded file, so the user's latest shuffle
            // and repeat choices override what was saved.
            RepeatMode behavior = activity.getRepeatMode();
            PlaylistMode mode = activity.getShuffleMode();
            newPlaylist = Audio63370_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(behavior);
                activity.playlist.setPlaylistMode(mode);
                // applyPlaylistToService keeps the service's current track and state on the new
                // object; setPlaylist below then runs only when the earlier check allowed it.
                activity.applyPlaylistToService(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Writes the loaded playlist back with its current modes; savePlaylist also
                // republishes it as the manager's current playlist.
                activity.savePlaylist();
                if (applyNewPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
                activity.updateSeekBar();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            (activity.isPlayingPlaylist());
                    if (isPlayingPlaylist) {
                        PlayerState state =
                                activity.audioService.getPlayerState();
                        // When the service sits paused on this playlist, the time display blinks
                        // again, the same signal the Paused broadcast gives, since a rebuilt
                        // screen would otherwise show a steady time.
                        if (state == PlayerState.Paused) {
                            if (activity.progressTimer != null) {
                                activity.progressTimer.startBlinking();
                            }
                        }
                    }
                }
            }
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so a fresh expansion is requested; expandPlaylist shows
            // the refresh spinner until an answer arrives.
            activity.expandPlaylist();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the loaded branch except for the save, which the expand request
            // already asks the manager to do after expanding, and the paused-blink check.
            boolean applyNewPlaylist = false;
            if (activity.audioService != null) {
                applyNewPlaylist = (activity.audioService.getPlaylist() == null ||
                                  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            }
            Playlist newPlaylist;
            RepeatMode behavior = activity.getRepeatMode();
            PlaylistMode mode = activity.getShuffleMode();
            newPlaylist = Audio63370_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(behavior);
                activity.playlist.setPlaylistMode(mode);
                activity.applyPlaylistToService(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                if (applyNewPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
            }
            // Runs whether or not a playlist came back, so the spinner is always cleared once an
            // expansion finishes.
            activity.hideExpandingProgress();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has handling and every other status is ignored.
                PlaylistStatus ps = PlaylistStatus.valueOf(status);
                switch (ps) {
                    case ERROR_EXPANDING:
                        activity.hideExpandingProgress();
                        break;
                }
            }
        }
    }
}
