/*
 * Turns the playback service's broadcasts into updates of the activity's controls, but only while
 * the service is playing the activity's own playlist. A state change sets the play/pause buttons,
 * the blinking of the current time and the seek bar, then redraws the list. A position change
 * moves the seek bar and the time label. Text and error broadcasts rewrite the track title through
 * setTrackTitle, which also stores statusText for later comparisons and for rotation.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63585$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63585 activity;

    public Audio63585$AudioServiceReceiver(Audio63585 pActivity) {
        activity = pActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // isPlayingThisPlaylist is false when the service is unbound, the activity has no
        // playlist, or the service holds another playlist, so every broadcast is dropped in those
        // cases.
        if (activity.isPlayingThisPlaylist()) {
            if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant and NullPointerException when the extra is missing, so senders must put
                // an exact enum name.
                PlayerState playerState = PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the pause button and resets position to 0:00, since no
                    // POSITION_CHANGED has arrived yet for the new track.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        Audio63585.setPlayPauseButtons(activity, true);
                        Audio63585.stopBlinking(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio63585.showCurrentTime(activity, "0:00");
                        break;

                    case Stopped:
                        Audio63585.resetSeekBar(activity);
                        Audio63585.setPlayPauseButtons(activity, false);
                        Audio63585.stopBlinking(activity);
                        // The title is blanked only when it is not already the "no track" text, so
                        // that placeholder survives a stop.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and
                        // schedules the one-second progress update.
                        activity.updateSeekBar();
                        Audio63585.setPlayPauseButtons(activity, true);
                        Audio63585.stopBlinking(activity);
                        break;

                    case Paused:
                        Audio63585.setPlayPauseButtons(activity, false);
                        Audio63585.startBlinking(activity);
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the new state;
                // the cast requires the adapter to be a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra gives 0. The value is used directly as progress, so it must
                    // share units with the duration that updateSeekBar sets as the seek bar
                    // maximum.
                    int seekPosition = intent.getIntExtra(
                            "fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Audio63585.showCurrentTime(activity, Audio63585.formatTime(seekPosition));
                }
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that it becomes blank when the service is
                // stopped and the current title is not the "no track" text. Null or empty text
                // becomes the "no track" string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
