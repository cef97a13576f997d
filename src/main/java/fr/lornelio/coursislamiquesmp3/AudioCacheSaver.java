/*
 * Runs on the IntentService worker thread, one intent at a time, and stores the map with
 * AudioCacheMap.write, the format that AudioCacheLoader reads back with AudioCacheMap.read.
 * MODE_PRIVATE replaces any earlier contents of the file.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and answers SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA="fr.sampledev.coursislamiquesmp3.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename=intent.getStringExtra(EXTRA+"FILENAME");
		AudioCacheMap map=intent.getParcelableExtra(EXTRA+"AUDIO_CACHE");
		Intent reply=new Intent("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.SAVED");
		try
		{
			DataOutputStream out=new DataOutputStream(openFileOutput(filename,Context.MODE_PRIVATE));
			try
			{
				map.write(out);
			}
			finally
			{
				// Closing in finally releases the file even when write throws; an IOException from
				// close also turns the reply into ERROR.
				out.close();
			}
		}
		catch (IOException e)
		{
			reply.setAction("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Both SAVED and ERROR carry the filename, so a receiver can tell which cache file the
		// reply is about.
		reply.putExtra(EXTRA+"FILENAME",filename);
		sendBroadcast(reply);
	}
}
