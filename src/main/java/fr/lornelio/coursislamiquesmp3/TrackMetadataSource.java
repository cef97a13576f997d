package fr.lornelio.coursislamiquesmp3;

/**
 * A lookup that reads a file's tags into a TrackInfo.
 */
public interface TrackMetadataSource extends ExtractTask
{
}
