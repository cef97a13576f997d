/*
 * Keeps the Audio63527 screen in step with the audio service by reacting to its playback
 * broadcasts: state changes, seek position, now-playing text and errors. The receiver writes
 * straight into the activity's package-visible fields (audioService, seekBar, statusText) and
 * calls its UI helpers. The activity creates and registers it in onStart and unregisters it in
 * onStop. Nothing is done unless the activity's playlist is the one the service is playing, so
 * playback of another playlist leaves this screen untouched.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63527$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; every branch of onReceive reads or updates this activity.
     */
    final Audio63527 activity;
    public Audio63527$AudioServiceReceiver(Audio63527 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false when the service is unbound or holds a different playlist, so
        // every action below is skipped in those cases.
        if(activity.isPlayingPlaylist()) {
            if("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");
                // PlayerState.valueOf throws IllegalArgumentException if the extra does not name a
                // constant, and NullPointerException if the extra is missing.
                switch(PlayerState.valueOf(stateName)) {

                    // A new track is starting, so the title is refreshed from the service, pause
                    // is shown, blinking stops, and progress restarts at 0 with "0:00".
                    case Preparing:
                        if(activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressTimer();
                        if(activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    // statusText holds the last text passed to setTrackTitle. The title is blanked
                    // after a stop unless it already shows the no_track text.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressTimer();
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressTimer();
                        break;

                    // Paused is the only state that starts the blinking progress timer; Preparing,
                    // Stopped and Playing all stop it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressTimer();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so they reflect the new state. This
                // assumes the list adapter is a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(activity.seekBar != null) {
                    // A missing extra gives 0, which resets the bar and shows "0:00".
                    int seekPosition = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
                // A null or empty title is replaced by the no_track string, so the title view
                // never goes blank through this branch.
                if(title == null || title.length() == 0) {
                    // No track title available.
                    title = activity.getString(R.string.no_track);
                }
                else if(activity.audioService != null) {
                    // While the service is stopped, an incoming title is blanked, following the
                    // same rule as the Stopped case.
                    if(activity.audioService.getPlayerState() == PlayerState.Stopped) {
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                activity.setTrackTitle(title);
            }
            else if("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
