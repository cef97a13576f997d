/*
 * Reacts to the results of the playlist manager service. On a loaded or expanded playlist it takes
 * the playlist the manager holds in its static field, reapplies the persisted repeat and shuffle
 * modes, hands it to the playback service and refreshes the list and mode indicators. A load also
 * saves the playlist and restores blinking for a paused player; an expansion hides the progress
 * spinner. A failed load starts an expansion, and an expansion error hides the spinner.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63585$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63585 activity;

    public Audio63585$PlaylistManagerReceiver(Audio63585 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts true and is cleared when the service is unbound or already holds a different
        // playlist.
        boolean isThisPlaylist = true;
        final String action = intent.getAction();
        if ("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This test runs before activity.playlist is replaced, so it compares the service with
            // the playlist shown until now. A bound service with no playlist counts as this
            // playlist.
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                isThisPlaylist = false;
            }
            // Modes come from the shared preferences and are read before the swap, so the incoming
            // playlist takes the modes the user last chose rather than any modes it was stored
            // with.
            RepeatMode mode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist manageablePlaylist = Audio63585_PlaylistManager
                    .getCurrentPlaylist();
            // A null playlist from the manager leaves the screen untouched.
            if (manageablePlaylist != null) {
                activity.playlist = manageablePlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                // applyPlaylistToService returns without changes when the service is on a
                // different playlist.
                Audio63585.applyPlaylistToService(activity, activity.playlist);
                Audio63585.refreshList(activity, activity.getListView());
                Audio63585.updateModeIndicators(activity);
                // Passes the reloaded playlist back through the manager's static field and starts
                // a SAVE request.
                activity.savePlaylist();

                // isThisPlaylist can only stay true when audioService is non-null, so the calls
                // below need no extra check.
                if (isThisPlaylist) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
                activity.updateSeekBar();

                // Restarts the blink when the service is paused on this playlist, as a Paused
                // state broadcast would.
                if (activity.audioService != null
                        && activity.isPlayingThisPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    Audio63585.startBlinking(activity);
                }
            }
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No usable saved playlist: expandPlaylist rebuilds it from resources and shows the
            // spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides.
            activity.expandPlaylist();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same handover as the loaded branch, without saving and without the blink check; the
            // expand request already asks the manager to save after expanding.
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                isThisPlaylist = false;
            }
            RepeatMode mode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist manageablePlaylist = Audio63585_PlaylistManager
                    .getCurrentPlaylist();
            if (manageablePlaylist != null) {
                activity.playlist = manageablePlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                Audio63585.applyPlaylistToService(activity, activity.playlist);
                Audio63585.refreshList(activity, activity.getListView());
                Audio63585.updateModeIndicators(activity);
                if (isThisPlaylist) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
            }
            // Hidden even when the manager returned no playlist, so the spinner does not stay on.
            activity.hideProgress();
        } else if ("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String message = intent
                    .getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
            if (message != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the screen. PLAYLIST_SAVED, also in the filter, matches
                // no branch above.
                PlaylistStatus status = PlaylistStatus
                        .valueOf(message);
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
