/*
 * Broadcast receiver that keeps a package-visible reference to the audio activity; its handler
 * changes no state on any delivery.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63585$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63585 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts are currently ignored.
    }
}
