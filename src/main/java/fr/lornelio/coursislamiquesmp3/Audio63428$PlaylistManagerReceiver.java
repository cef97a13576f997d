/*
 * Handles the playlist manager service's broadcasts for Audio63428. A loaded or expanded playlist
 * is taken from Audio63428_PlaylistManager's static current playlist, given the activity's stored
 * shuffle and repeat modes, merged with the audio service's playing position and shown. A failed
 * load starts an expansion, and an expansion error only hides the refresh progress. Both success
 * paths check the service's playlist against the activity's old playlist before replacing
 * activity.playlist, so that check must stay ahead of the assignment.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63428$PlaylistManagerReceiver
extends BroadcastReceiver
{
    final Audio63428 activity;
    
    public Audio63428$PlaylistManagerReceiver(Audio63428 act)
    {
        activity = act;
    }

    /**
     * The manager's result is not in the intent: both success paths read it from the manager's
     * static current playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Decided before activity.playlist is replaced, so the comparison is with the playlist
            // this screen showed until now; a service playing some other playlist is not handed
            // the new one.
            boolean applyNewPlaylist = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null ? true : activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                // The service holds no playlist or this one
                applyNewPlaylist = true;
            }
            
            // Both modes come from shared preferences, so the user's stored choice overrides
            // whatever modes the loaded playlist carried.
            RepeatMode repeat = activity.getRepeatMode();
            PlaylistMode shuffle = activity.getPlaylistMode();
            
            Playlist p = Audio63428_PlaylistManager.getCurrentPlaylist();
            // A null manager playlist leaves the screen and the service untouched.
            if (p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                // Moves the service's current index and player state onto the new playlist before
                // the list redraws, so the highlighted row matches the track being played.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Saving also makes this merged playlist the manager's current playlist again.
                activity.savePlaylist();
                if (applyNewPlaylist)
                {
                    // audioService was non-null when applyNewPlaylist was set.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
                
                activity.updateSeekBar();
                
                // The blinking pause display is otherwise only started by a STATE_CHANGED
                // broadcast, so it is reapplied here for the newly loaded list.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist())
                {
                    if (activity.audioService.getPlayerState() == PlayerState.Paused)
                    {
                        if (activity.progressTicker != null)
                        {
                            activity.progressTicker.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Need to expand the playlist, as we could not find the file
            activity.expandPlaylist();
        }
        else if ("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as PLAYLIST_LOADED, except nothing is saved here, because the expand
            // request already asks the manager to save, and neither the seek bar nor the pause
            // blink is refreshed.
            boolean applyNewPlaylist = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null ? true : activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                // The service holds no playlist or this one
                applyNewPlaylist = true;
            }
            RepeatMode repeat = activity.getRepeatMode();
            PlaylistMode shuffle = activity.getPlaylistMode();
            
            Playlist p = Audio63428_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (applyNewPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylistState();
                }
            }
            // Runs even when no playlist arrived, ending the progress display that expandPlaylist
            // started.
            activity.hideRefreshProgress();
        }
        else if ("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The status extra is an enum name; an unknown name makes valueOf throw. Only
            // ERROR_EXPANDING has an effect, hiding the refresh progress; other statuses leave the
            // screen as it is.
            String statusString = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
