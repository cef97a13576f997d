/*
 * Broadcast receiver that keeps a reference to the Audio63428 activity and takes no action on any
 * intent it receives.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63428$AudioCacheServiceReceiver
extends BroadcastReceiver
{
    Audio63428 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
