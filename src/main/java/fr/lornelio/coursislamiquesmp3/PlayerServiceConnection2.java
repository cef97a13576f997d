/*
 * Connection to the player service for the Audio63428 activity. On connect it stores the service,
 * refreshes the seek bar and restarts time blinking if playback is paused, then reconciles
 * playlists. An empty service playlist receives the activity's playlist; a service playlist with
 * the same tracks replaces the activity's own and is passed to the list adapter. A pending
 * needsSync then plays the first track, and the shuffle and repeat indicators are refreshed last.
 * Disconnection only clears serviceBound.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio63428 activity;

    PlayerServiceConnection2(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.progressTicker.startBlinking();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A null or zero-size service playlist counts as empty, so the activity's playlist is
            // pushed to the service.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncPlaylistState();
                this.activity.audioService.setLogger(false);
            } else if (this.activity.playlist.hasSameTracks(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncPlaylistState();
                this.activity.audioService.setLogger(false);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Checked after either branch; needsSync is cleared once track 0 has been started, so
            // it fires only once.
            if (this.activity.needsSync) {
                this.activity.playTrackAt(0);
                this.activity.needsSync = false;
            }
        }
        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.activity.serviceBound = false;
    }
}
