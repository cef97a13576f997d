/*
 * Broadcast receiver type with an Audio63575 field; onReceive returns without reading the intent.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63575$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio63575 activity;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Cache broadcasts are not acted upon.
  }
}
