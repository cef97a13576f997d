package fr.lornelio.coursislamiquesmp3;

/**
 * Moves the seek bar and the elapsed time to the service's position, and posts itself again a
 * second later while playing.
 */
final class PositionUpdateRunnable implements Runnable
{
  final Audio63575 activity;

  PositionUpdateRunnable(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if ((this.activity.audioService != null) && (this.activity.seekBar != null))
    {
      int position = this.activity.audioService.getCurrentPosition();
      // A position of -1 means none is known: the bar gets -1 and the label shows 0:00.
      this.activity.seekBar.setProgress(position);
      if (position != -1) {
        this.activity.setCurrentTime(TimeFormatter.format(position));
      } else {
        this.activity.setCurrentTime("0:00");
      }
      if (this.activity.audioService.isPlaying()) {
        this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000L);
      }
    }
  }
}
