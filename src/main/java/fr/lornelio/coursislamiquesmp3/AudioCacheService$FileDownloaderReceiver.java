/*
 * Mirrors FileDownloader replies into the service's cache and forwards them as AudioCache
 * broadcasts. Each reply is keyed by its FROM_URI extra and acted on only when that uri is
 * non-empty and already an item of service.cache, so replies for uris the current cache does not
 * hold change nothing. DOWNLOADING and DOWNLOADED are rebroadcast with the TO_PATH extra.
 * CANCELLED and ERROR only set the status, and ERROR also sends an error notice.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		this.service=service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String from=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI");
			if (from!=null&&from.length()>0&&service.cache.hasItem(from))
			{
				String to=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH");
				service.cache.setStatus(from,CacheState.DOWNLOADING);
				service.broadcastDownloading(from,to);
			}
		}
		if ("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String from=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI");
			if (from!=null&&from.length()>0&&service.cache.hasItem(from))
			{
				String to=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH");
				// The complete flag is set before the status moves to DOWNLOADED, so both are in
				// place by the time the DOWNLOADED broadcast goes out.
				service.cache.setComplete(from,true);
				service.cache.setStatus(from,CacheState.DOWNLOADED);
				// AUTOPLAY is passed through from the downloader's reply and defaults to false
				// when the reply left it out.
				boolean play=intent.getBooleanExtra("fr.sampledev.coursislamiquesmp3.extra.AUTOPLAY",false);
				service.broadcastDownloaded(from,to,play);
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String from=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI");
			if (from!=null&&from.length()>0&&service.cache.hasItem(from))
			{
				// A cancelled download sends no broadcast from here; only the item's status
				// records it.
				service.cache.setStatus(from,CacheState.CANCELLED);
			}
		}
		else if ("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.ERROR".equals(action))
		{
			String from=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI");
			if (from!=null&&from.length()>0&&service.cache.hasItem(from))
			{
				service.cache.setStatus(from,CacheState.ERROR);
				String error=intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.ERROR_MESSAGE");
				// A non-empty message goes out with the uri through broadcastErrorMessage.
				// Otherwise the generic ERROR with an empty FILE is sent.
				if (error!=null&&error.length()>0)
				{
					service.broadcastErrorMessage(from,error);
				}
				else
				{
					service.broadcastError();
				}
			}
		}
	}
}
