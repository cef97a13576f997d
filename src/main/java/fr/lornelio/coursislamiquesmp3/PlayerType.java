package fr.lornelio.coursislamiquesmp3;

/** How the service plays; STREAM is ordinal 0, the PLAYER_TYPE value the screens send. */
public enum PlayerType
{
	STREAM
}
