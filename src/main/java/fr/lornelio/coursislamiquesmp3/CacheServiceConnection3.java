package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service.
 *
 */
final class CacheServiceConnection3 implements ServiceConnection {
	/** The parent activity window. */
	final Audio63585 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	CacheServiceConnection3(Audio63585 activity) {
		this.activity = activity;
	}

	/**
	 * The service is available, bind it to the helper object.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// bind the service, set active
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		// Set before switchCache, so the bound flag is already true when the service is first
		// used.
		activity.cacheServiceBound = true;
		// load this screen's cache file
		activity.audioCacheService.switchCache("Audio63585_cache.dat");
	}

	/**
	 * Service disconnected.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// mark the service as no longer bound
		activity.cacheServiceBound = false;
		// On disconnect, the cache state is cleared, but audioCacheService keeps its reference.
		Audio63585.clearListItemTask(activity);
	}
}
