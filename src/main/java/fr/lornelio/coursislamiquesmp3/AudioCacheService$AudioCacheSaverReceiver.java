/*
 * Each reply is matched on its FILENAME extra against service.savingFile and is otherwise dropped,
 * so only the save this service last started is acted on. The three branches differ only in the
 * notice sent first: broadcastSaved, broadcastCancelled or broadcastError. After that notice,
 * saving and savingFile are reset.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies for service.savingFile. Saved, cancelled or failed alike, the
 * in-flight state is cleared and then any held-back load from switchCache runs. A failed save
 * therefore still lets the switch happen.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service=service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.savingFile))
			{
				service.broadcastSaved(filename);
				service.saving=false;
				service.savingFile="";
				if (service.pendingLoadFile!=null&&service.pendingLoadFile.length()>0)
				{
					// loadCache already clears pendingLoadFile when it starts that file. The reset
					// on the next line matters when loadCache declines, for example because the
					// same file is already loading, so the entry does not linger.
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.savingFile))
			{
				service.broadcastCancelled(filename);
				service.saving=false;
				service.savingFile="";
				if (service.pendingLoadFile!=null&&service.pendingLoadFile.length()>0)
				{
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.savingFile))
			{
				// broadcastError carries an empty FILE, so listeners cannot tell a failed save
				// from other errors by file name.
				service.broadcastError();
				service.saving=false;
				service.savingFile="";
				if (service.pendingLoadFile!=null&&service.pendingLoadFile.length()>0)
				{
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
		}
	}
}
