/*
 * Receives the set-ringtone service broadcasts for Audio63378 and tells the RINGTONE_SET and ERROR
 * actions apart, but takes no action in either case.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63378$SetRingtoneReceiver extends BroadcastReceiver
{
    /** Calling activity */
    final Audio63378 activity;
    
    public Audio63378$SetRingtoneReceiver(Audio63378 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // These action strings must match the ones Audio63378.onStart adds to this receiver's
        // filter.
        if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        } else if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action)) {
            
        }
    }
}
