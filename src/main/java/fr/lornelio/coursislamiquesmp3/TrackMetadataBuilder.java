package fr.lornelio.coursislamiquesmp3;

/**
 * Collects the tags MediaMetadataRetriever returns (each may be null) into a TrackInfo.
 */
final class TrackMetadataBuilder
{
	private String artist;
	private String album;
	private String year;

	/** Title, duration and genre are read but not shown: the dialog takes the title from the playlist. */
	TrackMetadataBuilder title(String s) { return this; }
	TrackMetadataBuilder artist(String s) { artist = s; return this; }
	TrackMetadataBuilder album(String s) { album = s; return this; }
	TrackMetadataBuilder year(String s) { year = s; return this; }
	TrackMetadataBuilder duration(String s) { return this; }
	TrackMetadataBuilder genre(String s) { return this; }

	TrackInfo build()
	{
		return new TrackInfo(artist, album, year);
	}
}
