package fr.lornelio.coursislamiquesmp3;

/**
 * Re-broadcasts the cache's state changes as AudioCache STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service)
	{
		this.service=service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status)
	{
		service.broadcastStatusChange(uri,status);
	}
}
