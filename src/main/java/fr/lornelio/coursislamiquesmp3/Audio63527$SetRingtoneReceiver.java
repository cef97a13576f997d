/*
 * Receives the RINGTONE_SET and ERROR broadcasts that Audio63527 registers for in onStart. Neither
 * action changes the activity here.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63527$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63527 activity;
    public Audio63527$SetRingtoneReceiver(Audio63527 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        }
        else if("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action)) {
            
        }
    }
}
