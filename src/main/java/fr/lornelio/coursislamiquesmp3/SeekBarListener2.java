package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

/**
 * Seek bar listener for Audio63575: drags seek the service only while isPlayingThisPlaylist holds,
 * and each drag rewrites the elapsed time label through setCurrentTime.
 */
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
  final Audio63575 activity;

  SeekBarListener2(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only drags count; outside this playlist the label follows the thumb but nothing is sought.
    if ((fromUser) && (this.activity.audioService != null))
    {
      if (this.activity.isPlayingThisPlaylist()) {
        // The progress value goes to seekTo unchanged, once per step of the drag.
        this.activity.audioService.seekTo(progress);
      }
      this.activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
