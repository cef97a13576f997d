package fr.lornelio.coursislamiquesmp3;

/** State of the playback service; name() travels in the STATE_CHANGED broadcast and the prefs. */
public enum PlayerState
{
	Preparing, Playing, Paused, Stopped
}
