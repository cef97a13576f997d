package fr.lornelio.coursislamiquesmp3;

/**
 * One entry of the audio cache. progress is the saved play position.
 */
public class CacheItem
{
	final String uri;
	String filePath="";
	CacheState state=CacheState.NONE;
	boolean complete;
	int progress;

	CacheItem(String uri)
	{
		this.uri=uri;
	}

	static CacheItem empty()
	{
		return new CacheItem("");
	}

	public CacheState getState()
	{
		return state;
	}

	public boolean isComplete()
	{
		return complete;
	}
}
