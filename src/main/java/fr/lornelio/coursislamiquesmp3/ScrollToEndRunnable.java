/*
 * Runnable bound to an Audio63575 screen and one ScrollView; each run puts the view at the
 * screen's current trackInfoScrollY with x at 0.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable
{
  final Audio63575 activity;
  final ScrollView scrollView;

  ScrollToEndRunnable(Audio63575 activity, ScrollView scrollView) {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    // Restores the saved vertical offset, read when this runs.
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
