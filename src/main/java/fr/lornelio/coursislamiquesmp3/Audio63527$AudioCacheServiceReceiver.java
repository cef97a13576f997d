package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference, but onReceive only reads it and acts on nothing.
 */
public class Audio63527$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    Audio63527 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63527 activityCopy = activity;
    }
}
