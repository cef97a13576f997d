/*
 * Turns the audio service's broadcasts into updates of the Audio63428 screen. Player state changes
 * drive the play/pause buttons, the seek bar, the blinking elapsed time and a redraw of the list.
 * Position broadcasts move the seek bar and the elapsed time, and now-playing text and error
 * broadcasts set the track title. Every broadcast is ignored unless the activity's playlist is the
 * one the service holds. The receiver reads and writes the activity's package-visible fields
 * directly, and the activity registers it only between onStart and onStop.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63428$AudioServiceReceiver
extends BroadcastReceiver
{
    /**
     * Activity whose views and fields each broadcast updates; set once by the constructor.
     */
    final Audio63428 activity;
    
    public Audio63428$AudioServiceReceiver(Audio63428 act)
    {
        activity = act;
    }

    /**
     * Each action is matched by string comparison against the intent's action; an action not
     * listed here, or any action while another playlist is playing, falls through without effect.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // isPlayingCurrentPlaylist is false when the service is unbound or holds a different
        // playlist, and then every branch below is skipped.
        if (activity.isPlayingCurrentPlaylist())
        {
            if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE");
                // The STATE extra carries an enum constant name: a name that is not a PlayerState
                // constant makes valueOf throw IllegalArgumentException, and a missing extra makes
                // it throw NullPointerException.
                switch (PlayerState.valueOf(state))
                {
                    case Playing:
                        {
                            // updateSeekBar reads duration and position from the service and,
                            // while it plays, posts the progress runnable one second ahead, so the
                            // display keeps moving between position broadcasts.
                            activity.updateSeekBar();
                            activity.updatePlayPauseButtons(true);
                            
                            if ((activity.progressTicker != null) && (activity.timeCurrentView != null))
                            {
                                // Stops the blinking that the Paused case starts and sets the
                                // elapsed-time view visible explicitly, so playback does not keep
                                // whatever visibility the last blink left.
                                activity.progressTicker.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    case Preparing:
                        // Preparing takes the title from the service, shows the pause button and
                        // zeroes both the seek bar and the elapsed time, since no position has
                        // been reported for this track yet.
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // The pause button is shown already while preparing, so a tap at that
                        // point sends the pause action rather than a second play.
                        activity.updatePlayPauseButtons(true);
                        
                        if ((activity.progressTicker != null) && (activity.timeCurrentView != null))
                        {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        // Paused brings back the play button and starts blinking the elapsed time;
                        // the seek bar keeps its last position.
                        activity.updatePlayPauseButtons(false);
                        
                        if (activity.progressTicker != null)
                        {
                            activity.progressTicker.startBlinking();
                        }
                        break;
                    case Stopped:
                        // onStop sets the seek bar field to null, so it is looked up again here
                        // before being reset to zero.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");

                        activity.updatePlayPauseButtons(false);

                        if ((activity.progressTicker != null) && (activity.timeCurrentView != null))
                        {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is cleared unless it already shows the no_track string; a null
                        // statusText is also left alone, so a stopped player ends up with either
                        // the no_track text or an empty title.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                
                // Every state change redraws the rows so they can reflect the new state; the
                // adapter is null until refreshList has run once.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing extra gives position 0. The same value moves the seek bar and,
                    // through TimeFormatter, the elapsed-time text; nothing changes while the seek
                    // bar field is null after onStop.
                    int seekPos = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPos);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing text falls back to the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped)
                {
                    // With the service stopped, a non-empty text is replaced by an empty one only
                    // while the title shows something other than no_track; when the title shows
                    // no_track, the new text is displayed as sent.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
