package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
  final Audio63575 activity;

  DialogCancelListener2(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling the track info dialog clears the flag, the same as its button.
    this.activity.showingTrackInfo = false;
  }
}
