package fr.lornelio.coursislamiquesmp3;

/**
 * Told by PlayCachedTask whether a cached file was deleted. A deleted file un-marks its entry and
 * is broadcast as DELETED; a file that stays is an ERROR naming it.
 */
final class DownloadCallback
{
	final AudioCacheService service;
	final String uri;
	final String path;

	DownloadCallback(AudioCacheService service, String uri, String path)
	{
		this.service=service;
		this.uri=uri;
		this.path=path;
	}

	void onFinished(boolean deleted)
	{
		if (deleted)
		{
			service.setComplete(uri,false);
			service.setStatus(uri,CacheState.READY);
			service.broadcastDeleted(uri,path);
		}
		else
		{
			service.broadcastFileError(path);
		}
	}
}
