package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the audio cache service, tied to one Audio63370 instance.
 */
public class Audio63370$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63370 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling in this screen.
    }
}
