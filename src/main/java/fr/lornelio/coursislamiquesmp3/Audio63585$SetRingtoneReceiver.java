/*
 * Receives the ringtone service's two result broadcasts and keeps the activity passed to its
 * constructor; the activity registers it in onStart and unregisters it in onStop.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63585$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63585 activity;

    public Audio63585$SetRingtoneReceiver(Audio63585 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both broadcasts are currently ignored.
        if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
