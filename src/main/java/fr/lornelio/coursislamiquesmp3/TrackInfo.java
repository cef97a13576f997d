package fr.lornelio.coursislamiquesmp3;

/**
 * Tags read from an audio file. Absent tags are empty strings, never null.
 */
public final class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo(null, null, null);

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** The result when no tags could be read. */
	public static TrackInfo empty()
	{
		return EMPTY;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}
}
