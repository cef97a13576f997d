package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service.
 *
 */
final class CacheServiceConnectionB implements ServiceConnection {
	/** The parent activity window. */
	final Audio63753 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	CacheServiceConnectionB(Audio63753 activity) {
		this.activity = activity;
	}

	/**
	 * The service is available, bind it to the helper object.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// bind the service, set active
		activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		// audioCacheBound follows the cache service binding, set true on connect and false on
		// disconnect.
		activity.audioCacheBound = true;
		// load this screen's cache file
		activity.cacheService.switchCache("Audio63753_cache.dat");
	}

	/**
	 * Service disconnected.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// mark the service as no longer bound
		activity.audioCacheBound = false;
		// On disconnect, the cache state is cleared, but cacheService keeps its reference.
		activity.pendingTask = null;
	}
}
