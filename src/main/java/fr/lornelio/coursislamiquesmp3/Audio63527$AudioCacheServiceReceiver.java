package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference; onReceive acts on nothing.
 */
public class Audio63527$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    Audio63527 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
