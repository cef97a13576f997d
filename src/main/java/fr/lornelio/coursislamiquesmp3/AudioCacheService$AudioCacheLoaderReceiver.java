/*
 * Applies AudioCacheLoader replies to the AudioCacheService it was built with. It acts only when
 * the reply's FILENAME extra matches service.loadingFile, so a reply for an older or unrelated
 * load is ignored. On LOADED the parcelled cache replaces service.cache and its name becomes
 * loadedFile. On CANCELLED or ERROR only a notice is rebroadcast. Each matched case ends by
 * clearing loading and loadingFile.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service=service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.loadingFile))
			{
				service.loadedFile=filename;
				service.cache=(AudioCacheMap)intent.getParcelableExtra("fr.sampledev.coursislamiquesmp3.extra.AUDIO_CACHE");
				// Clearing a pending entry for this same file keeps the saver receiver from
				// starting this load a second time after a save reports back.
				if (filename.equals(service.pendingLoadFile))
				{
					service.pendingLoadFile="";
				}
				// The replacing cache gets its own ServiceCacheListener here, because onCreate
				// attached one only to the cache object it held then.
				service.cache.setListener(new ServiceCacheListener(service));
				service.broadcastLoaded(filename);
				service.loading=false;
				service.loadingFile="";
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.loadingFile))
			{
				service.broadcastCancelled(filename);
				service.loading=false;
				service.loadingFile="";
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename!=null&&filename.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading=false;
				service.loadingFile="";
			}
		}
	}
}
