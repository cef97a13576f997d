/*
 * Connection to the audio cache service for the Audio63428 activity: on connect it stores the
 * service, sets the bound flag and switches it to this activity's cache file.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamCacheServiceConnection implements ServiceConnection {
    final Audio63428 activity;

    StreamCacheServiceConnection(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheServiceBound = true;
        // The file name differs from the one CacheServiceConnection2 uses, so the two activities
        // keep separate cache data.
        this.activity.cacheService.switchCache("Audio63428_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // cacheService is not cleared; only cacheServiceBound marks the connection as lost.
        this.activity.cacheServiceBound = false;
        // Drops the activity's trackLoader reference after the bound flag is cleared.
        this.activity.trackLoader = null;
    }
}
