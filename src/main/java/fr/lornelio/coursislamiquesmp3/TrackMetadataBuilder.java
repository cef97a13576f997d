package fr.lornelio.coursislamiquesmp3;

/**
 * Collects the tags MediaMetadataRetriever returns (each may be null) into a TrackInfo.
 */
final class TrackMetadataBuilder
{
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	TrackMetadataBuilder title(String s) { title = s; return this; }
	TrackMetadataBuilder artist(String s) { artist = s; return this; }
	TrackMetadataBuilder album(String s) { album = s; return this; }
	TrackMetadataBuilder year(String s) { year = s; return this; }
	TrackMetadataBuilder duration(String s) { duration = s; return this; }
	TrackMetadataBuilder genre(String s) { genre = s; return this; }

	TrackInfo build()
	{
		return new TrackInfo(title, artist, album, year, duration, genre);
	}
}
