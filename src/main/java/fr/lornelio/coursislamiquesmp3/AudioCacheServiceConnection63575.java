package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service for Audio63575: on bind, stores the service and has it
 * load this screen's cache file.
 */
final class AudioCacheServiceConnection63575 implements ServiceConnection
{
  final Audio63575 activity;

  AudioCacheServiceConnection63575(Audio63575 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service)
  {
    this.activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.activity.audioCacheService.switchCache("Audio63575_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className)
  {
    // audioCacheService keeps its reference; the cache sync task is dropped.
    this.activity.cacheSyncTask = null;
  }
}
