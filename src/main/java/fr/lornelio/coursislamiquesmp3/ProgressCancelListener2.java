/*
 * Handles cancelling Audio63575's track info progress dialog by dropping the running fetch and its
 * pending item.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener
{
  final Audio63575 activity;

  ProgressCancelListener2(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Does nothing unless a fetch is running; cancel(true) may interrupt its thread.
    if (this.activity.currentTask != null)
    {
      this.activity.currentTask.cancel(true);
      this.activity.currentTask = null;
      this.activity.pendingItem = null;
      // removeDialog discards the managed dialog rather than only hiding it.
      this.activity.removeDialog(Audio63575.DIALOG_GETTING_TRACK_INFO);
    }
  }
}
