/*
 * Mirrors the audio service's broadcasts onto the list activity. State changes reset or refresh
 * the seek bar, elapsed time, play/pause buttons, track title and list rows. Position updates move
 * the seek bar, text changes set the title, and errors show their message. Every broadcast is
 * dropped unless isPlayingThisPlaylist holds, so a service playing some other playlist leaves this
 * screen alone. The receiver writes the activity's package fields directly; the activity creates
 * and registers it in onStart and unregisters it in onStop.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63575$AudioServiceReceiver extends BroadcastReceiver
{
  final Audio63575 activity;

  public Audio63575$AudioServiceReceiver(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (this.activity.isPlayingThisPlaylist())
    {
      if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");
        // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState name, so the
        // service must always include it with this action.
        PlayerState playerState = PlayerState.valueOf(stateName);
        switch (playerState) {
        case Stopped:
          // onStop clears seekBar, so it is looked up again here before being reset.
          if (this.activity.seekBar == null) {
            this.activity.seekBar = ((SeekBar)this.activity.findViewById(R.id.seekbar));
          }
          if (this.activity.seekBar != null) {
            this.activity.seekBar.setProgress(0);
          }
          this.activity.setCurrentTime("0:00");
          this.activity.updatePlayPauseButtons(false);
          if ((this.activity.progressTimer != null) && (this.activity.currentTimeView != null))
          {
            this.activity.progressTimer.stopBlinking();
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          // statusText holds the last title set; on stop the title is blanked unless it currently
          // shows the no-track message.
          if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
          {
            this.activity.setTrackTitle("");
          }
          break;
        case Preparing:
          // A new track is being prepared: its text is shown at once and the elapsed time is reset
          // to 0:00 before any position broadcast arrives.
          if (this.activity.audioService != null) {
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          }
          this.activity.updatePlayPauseButtons(true);
          if ((this.activity.progressTimer != null) && (this.activity.currentTimeView != null))
          {
            this.activity.progressTimer.stopBlinking();
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (this.activity.seekBar != null) {
            this.activity.seekBar.setProgress(0);
          }
          this.activity.setCurrentTime("0:00");
          break;
        case Playing:
          // updateSeekBar re-reads duration and position from the service and schedules
          // positionUpdater while playing.
          this.activity.updateSeekBar();
          this.activity.updatePlayPauseButtons(true);
          if ((this.activity.progressTimer != null) && (this.activity.currentTimeView != null))
          {
            this.activity.progressTimer.stopBlinking();
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          this.activity.updatePlayPauseButtons(false);
          // Paused only starts the blinking; the elapsed time keeps its last value.
          if (this.activity.progressTimer != null) {
            this.activity.progressTimer.startBlinking();
          }
          break;
        default:
          break;
        }
        // Runs after every state, the default case included, so the rows redraw with the new
        // state.
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action))
      {
        // A missing SEEK_POSITION extra reads as 0. Nothing happens while seekBar is null, for
        // example between onStop and the next updateSeekBar.
        if (this.activity.seekBar != null)
        {
          int position = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to the no-track string. Non-empty text becomes an empty title when
        // the service is stopped and the title isn't already the no-track message, which matches
        // the Stopped branch above.
        if ((text == null) || (text.length() == 0)) {
          text = this.activity.getString(R.string.no_track);
        }
        else if ((this.activity.audioService != null) && (this.activity.audioService.getPlayerState() == PlayerState.Stopped) && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
        {
          text = "";
        }
        this.activity.setTrackTitle(text);
      }
      else if (!"fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED".equals(action))
      {
        if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            this.activity.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
}
