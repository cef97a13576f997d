package fr.lornelio.coursislamiquesmp3;

/**
 * Told by an AudioCacheStore when an entry's state changes.
 */
public interface CacheListener
{
	void onStatusChanged(String uri, CacheState status);
}
