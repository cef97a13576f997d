/*
 * Connection to the audio cache service for the Audio63378 activity: on connect it stores the
 * service, sets the bound flag and switches the service to this activity's cache file.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio63378 activity;

    CacheServiceConnection2(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheServiceBound = true;
        // Runs after the bound flag is set; the file name differs from the one
        // StreamCacheServiceConnection uses.
        this.activity.cacheService.switchCache("Audio63378_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The cacheService reference is kept here; only cacheServiceBound marks the connection as
        // lost.
        this.activity.cacheServiceBound = false;
        this.activity.loadTask = null;
    }
}
