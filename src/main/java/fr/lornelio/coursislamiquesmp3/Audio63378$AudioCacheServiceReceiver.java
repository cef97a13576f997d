/*
 * A broadcast receiver that keeps a reference to the Audio63378 activity and does nothing with any
 * intent it receives.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63378$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63378 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
