/*
 * Turns the audio service's broadcasts into screen updates on the Audio63378 activity it was built
 * with; that activity registers it in onStart and unregisters it in onStop. Every action is
 * ignored unless the activity's playlist is the one the service is playing. A state change resets
 * or refreshes the seek bar, time text, title and play/pause buttons, and makes the time text
 * blink while paused. Position, now-playing text and error broadcasts each update a single view,
 * and a track change needs no work here.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63378$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor; all views and helpers are reached through it, so the receiver
     * works only while this activity is alive and registered.
     */
    final Audio63378 activity;
    
	public Audio63378$AudioServiceReceiver(Audio63378 activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Without this check, broadcasts about a playlist that another screen gave the service
        // would overwrite this screen's title and seek bar.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // valueOf maps names to constants.
                PlayerState playerState = PlayerState.valueOf(stateStr);
                switch (playerState) {
                case Stopped:
                    // onStop clears the cached seek bar, so it may need to be found again before
                    // it is reset to zero.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);    
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    // Stopping the blinker and forcing the time view visible undoes a pause blink
                    // that may have left the time hidden.
                    if (activity.progressTimer != null) {
                        if (activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is blanked only when one is set and it is not the "no track" text,
                    // so that message stays on screen after a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                // While a track prepares, the title comes from the service and the buttons already
                // show Pause, but the position restarts at 0:00.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null) {
                        if (activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    // updateSeekBar reads duration and position from the service and schedules its
                    // one-second refresh while the service is playing.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null) {
                        if (activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    break;
                // Pausing leaves the last position on screen and starts the blinking of the
                // current time, which the other states stop.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null) {
                        activity.progressTimer.startBlinking();
                    }
                    break;
                default:
                    break;
                }
                // After any state change the whole list is redrawn, so rows that depend on the
                // player state show the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, and nothing is done while the seek
                // bar has not been looked up.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = "";
                text = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. A non-empty text that
                // arrives while the service is stopped is blanked when a title is set and differs
                // from "no track"; with no title set yet, it is shown as sent.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title as it was.
                String text = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    activity.setTrackTitle(text);
                }
            }
        }
        
    }
}
