/*
 * Listens for the result broadcasts that SetRingtoneService sends after setAsRingtone starts it;
 * the activity creates and registers it in onStart and unregisters it in onStop, and neither
 * outcome changes anything on screen.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63370$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63370 activity;

    public Audio63370$SetRingtoneReceiver(Audio63370 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        String action = intent.getAction();
        // Both outcomes are accepted without further action.
        if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
