/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio63428, which
 * registers it in onStart and unregisters it in onStop; it tells the two actions apart but acts on
 * neither.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63428$SetRingtoneReceiver
extends BroadcastReceiver
{
    final Audio63428 activity;
    
    public Audio63428$SetRingtoneReceiver(Audio63428 act)
    {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
