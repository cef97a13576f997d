package fr.lornelio.coursislamiquesmp3;

import android.content.Context;

/** The player settings the screens read on start; streaming is the only player type. */
public class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
