package fr.lornelio.coursislamiquesmp3;

/**
 * Receives the tags read by a TrackMetadataSource, on the UI thread.
 */
public interface TrackInfoListener
{
	void onTrackMetadata(TrackInfo trackInfo);
}
