package fr.lornelio.coursislamiquesmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service.
 *
 */
final class AudioCacheServiceConnection implements ServiceConnection {
	/** The parent activity window. */
	final Audio63527 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	AudioCacheServiceConnection(Audio63527 activity) {
		this.activity = activity;
	}

	/**
	 * The service is available, bind it to the helper object.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		activity.audioCacheBound = true;
		activity.audioCacheService.switchCache("Audio63527_cache.dat");
	}

	/**
	 * Service disconnected.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// audioCacheService keeps its reference.
		activity.audioCacheBound = false;
		Audio63527.clearCacheStore(activity);
	}
}
