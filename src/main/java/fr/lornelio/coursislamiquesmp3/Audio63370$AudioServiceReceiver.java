/*
 * Keeps the player screen's controls in step with broadcasts from the audio service: player state
 * changes, position ticks, now-playing text and errors. A broadcast is handled only while
 * isPlayingPlaylist() is true, meaning the service holds the same playlist this screen shows, so
 * playback of another playlist leaves these controls untouched. The receiver reads and writes the
 * activity's package-visible fields (seekBar, progressTimer, currentTimeView, statusText,
 * audioService) directly and calls its helpers setTrackTitle, updatePlayButtons and updateSeekBar.
 * The activity creates and registers it in onStart and unregisters it in onStop, so it only runs
 * while the screen is started.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63370$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, timer and service reference every branch below updates; fixed at
     * construction.
     */
    final Audio63370 activity;

    public Audio63370$AudioServiceReceiver(Audio63370 active) {
        activity = active;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent, so every STATE_CHANGED
                // broadcast must carry an exact PlayerState name.
                switch (PlayerState.valueOf(stateName)) {
                    // A new track is starting: the title is read from the service, the pause
                    // button is shown, any pause blinking stops with the time made visible, and
                    // position and time are reset to zero before the first POSITION_CHANGED
                    // arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayButtons(true);
                        if (activity.progressTimer != null && activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    // The play button returns and the current time starts blinking through
                    // progressTimer, which is how a pause is shown on screen.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.progressTimer != null) {
                            activity.progressTimer.startBlinking();
                        }
                        break;
                    case Playing:
                        // updateSeekBar reloads duration and position from the service and
                        // schedules the one-second seekUpdater, so the bar starts moving again
                        // when playback resumes.
                        activity.updateSeekBar();
                        activity.updatePlayButtons(true);
                        if (activity.progressTimer != null && activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it may be null here; it is looked up again so
                        // the reset to zero still reaches the view.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        if (activity.progressTimer != null && activity.currentTimeView != null) {
                            activity.progressTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title that is null or already the no_track text is left as it is; any
                        // other title is blanked, so a stopped player shows no stale track name.
                        if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
                        } else {
                            activity.setTrackTitle("");
                        }
                        break;
                }
                // After any state change the list adapter is told its data changed, so its rows
                // are rebuilt against the new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position extra defaults to 0 when missing and is applied to the bar and,
                    // through TimeFormatter.format, to the time text; it shares units with
                    // getDuration, which updateSeekBar uses as the bar's maximum.
                    int newPos = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(newPos);
                    activity.setCurrentTime(TimeFormatter.format(newPos));
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Otherwise, when the service is
                // stopped and the title already holds real text, the title is blanked instead,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getPlayerState() == PlayerState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action)) {
                // A missing message extra leaves the current title unchanged.
                String message = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
