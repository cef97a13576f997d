package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listens for the cache service to become available
 * by implementing the ServiceConnection interface. Once
 * connected, provides a reference to the service for the
 * activity to use.
 *
 */
final class CacheServiceConnection implements ServiceConnection
{
	final Audio63370 audio;
	
	CacheServiceConnection(Audio63370 audio) {
		this.audio = audio;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// Bound to the service; cast the IBinder and get the service instance
		ServiceBinder binder = (ServiceBinder) service;
		audio.cacheService = (AudioCacheService) binder.getService();
		audio.cacheServiceBound = true;
		// Cache contents are loaded from this file name every time the service binds.
		audio.cacheService.switchCache("Audio63370_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		audio.cacheServiceBound = false;
		
		// The list refresh task is dropped on disconnect because it reads cacheService.
		audio.cacheRefreshTask = null;
	}
}
