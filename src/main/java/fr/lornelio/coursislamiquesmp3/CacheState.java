package fr.lornelio.coursislamiquesmp3;

/**
 * State of an audio cache entry: its download, and the playback marks the list tasks set.
 */
public enum CacheState
{
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
