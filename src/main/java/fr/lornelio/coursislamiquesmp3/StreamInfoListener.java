package fr.lornelio.coursislamiquesmp3;

/**
 * Receives a live stream's status read by LiveInfoTask, on the UI thread.
 */
public interface StreamInfoListener
{
	void onStreamInfo(StreamInfo streamInfo);
}
