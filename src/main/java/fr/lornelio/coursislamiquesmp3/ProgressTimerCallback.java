package fr.lornelio.coursislamiquesmp3;

import android.view.View;

/**
 * Run by progressTimer while paused: each run shows or hides the elapsed time and then flips
 * showTimeOnNextBlink, so successive runs alternate between the two.
 */
final class ProgressTimerCallback implements Runnable
{
  final Audio63575 activity;

  ProgressTimerCallback(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if (this.activity.currentTimeView != null)
    {
      if (this.activity.showTimeOnNextBlink) {
        this.activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
    }
  }
}
