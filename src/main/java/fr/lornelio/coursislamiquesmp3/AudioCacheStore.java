package fr.lornelio.coursislamiquesmp3;

/**
 * The audio cache: per uri, the local file, its download state, whether it is complete and the
 * saved play position.
 */
public interface AudioCacheStore
{
	CacheItem getItem(String uri);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setProgressStatus(String uri, int progress, CacheState status);

	void setStatus(String uri, CacheState status);

	void setFilePath(String uri, String filepath);

	void setComplete(String uri, boolean complete);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	String getDisplayName(String uri);

	String createFilePath(String uri);
}
