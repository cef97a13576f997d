package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener
{
  final Audio63575 activity;

  DialogOkListener(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Closing the track info dialog clears the flag, so it is not restored after rotation.
    this.activity.showingTrackInfo = false;
  }
}
