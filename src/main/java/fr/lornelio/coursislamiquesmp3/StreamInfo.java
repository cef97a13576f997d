package fr.lornelio.coursislamiquesmp3;

/**
 * A live stream's status, as a SHOUTCAST server reports it on its 7.html page. Callers compare
 * the result with empty() by identity: it stands for "no status could be read".
 */
public final class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** Non-zero when the stream is online. */
	public int getStatus()
	{
		return status;
	}

	public int getCurrentListeners()
	{
		return currentListeners;
	}

	public int getUniqueListeners()
	{
		return uniqueListeners;
	}

	public int getPeakListeners()
	{
		return peakListeners;
	}

	public int getMaxListeners()
	{
		return maxListeners;
	}

	/** In kbit/s. */
	public int getBitrate()
	{
		return bitrate;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
