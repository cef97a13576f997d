/*
 * Receives the SetRingtoneService RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; onReceive reads the action and changes no
 * activity state.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63575$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio63575 activity;

  public Audio63575$SetRingtoneReceiver(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action);
    }
  }
}
