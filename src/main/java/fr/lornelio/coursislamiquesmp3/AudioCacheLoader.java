package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and answers LOADED with it, or ERROR.
 * A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA="fr.sampledev.coursislamiquesmp3.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename=intent.getStringExtra(EXTRA+"FILENAME");
		Intent reply=new Intent("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map=new AudioCacheMap();
		try
		{
			DataInputStream in=new DataInputStream(openFileInput(filename));
			try
			{
				map=AudioCacheMap.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// Nothing saved yet: the empty map.
		}
		catch (IOException e)
		{
			reply.setAction("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.ERROR");
		}
		reply.putExtra(EXTRA+"AUDIO_CACHE",map);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA+"FILENAME",filename);
		sendBroadcast(reply);
	}
}
