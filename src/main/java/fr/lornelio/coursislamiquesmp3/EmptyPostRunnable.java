package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

/**
 * Posted when there is no item to fetch track info for: closes the getting-track-info progress
 * dialog and shows a toast.
 */
final class EmptyPostRunnable implements Runnable
{
  final Audio63575 activity;

  EmptyPostRunnable(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio63575.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
