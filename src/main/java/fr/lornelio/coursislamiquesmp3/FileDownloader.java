/*
 * Two threads share cancelUri: onStartCommand runs on the main thread and records a cancel at
 * once, while onHandleIntent runs queued intents one by one on the worker thread. The worker reads
 * the extras, streams the body into a ".part" file in 8192-byte chunks, and checks cancelUri
 * before each write. When the copy ends it deletes, renames or reports the file, and closes the
 * connection on every path.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and answers with FileDownloader broadcasts
 * (DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR). The file is written beside its target and
 * renamed when complete. An existing target is kept unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA="fr.sampledev.coursislamiquesmp3.extra.";
	private static final String BROADCAST="fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.";
	static final String ACTION_CANCEL="fr.sampledev.coursislamiquesmp3.FileDownloader.action.CANCEL";

	/** Set on the main thread by CANCEL; the worker stops the download of this uri. */
	private volatile String cancelUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, as it would otherwise wait behind the download it stops.
		if (intent!=null&&ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only one uri is held, so a later CANCEL replaces an earlier one.
			cancelUri=intent.getStringExtra(EXTRA+"FROM_URI");
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents still reach this queue through super.onStartCommand; here they do
		// nothing.
		if (intent==null||ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String from=intent.getStringExtra(EXTRA+"FROM_URI");
		String to=intent.getStringExtra(EXTRA+"TO_PATH");
		boolean autoplay=intent.getBooleanExtra(EXTRA+"AUTOPLAY",false);
		File target=new File(to);
		// When the target is already there, DOWNLOADED is sent with no network access and still
		// carries AUTOPLAY.
		if (target.exists()&&!intent.getBooleanExtra(EXTRA+"OVERWRITE",false))
		{
			sendBroadcast(broadcast("DOWNLOADED",from,to).putExtra(EXTRA+"AUTOPLAY",autoplay));
			return;
		}
		// Cleared at the start of each download, so a cancel left over from an earlier download of
		// the same uri does not stop this one.
		cancelUri=null;
		sendBroadcast(broadcast("DOWNLOADING",from,to));
		File part=new File(to+".part");
		HttpURLConnection connection=null;
		try
		{
			connection=(HttpURLConnection)new URL(from).openConnection();
			String accept=intent.getStringExtra(EXTRA+"ACCEPT_HEADER");
			if (accept!=null)
			{
				connection.setRequestProperty("Accept",accept);
			}
			InputStream in=connection.getInputStream();
			String type=connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives
			// "".
			type=type!=null?type.split(";")[0].trim().toLowerCase():"";
			ArrayList<String> refused=intent.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
			if (refused!=null&&refused.contains(type))
			{
				in.close();
				sendError(from,to,"Unacceptable content type: "+type);
				return;
			}
			OutputStream out=new FileOutputStream(part);
			try
			{
				byte[] buffer=new byte[8192];
				int n;
				while ((n=in.read(buffer))>0)
				{
					// A chunk read after the cancel is not written, so a cancel takes effect
					// within one chunk.
					if (from.equals(cancelUri))
					{
						break;
					}
					out.write(buffer,0,n);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Checked again because the loop also ends at end of stream; a cancel seen there still
			// discards the file.
			if (from.equals(cancelUri))
			{
				part.delete();
				sendBroadcast(broadcast("CANCELLED",from,to));
			}
			else if (part.renameTo(target))
			{
				// The target appears only through this rename, so it never holds a partial
				// download.
				sendBroadcast(broadcast("DOWNLOADED",from,to).putExtra(EXTRA+"AUTOPLAY",autoplay));
			}
			else
			{
				part.delete();
				sendError(from,to,"Cannot write "+to);
			}
		}
		catch (IOException e)
		{
			// HttpURLConnection.getInputStream throws an IOException for HTTP error statuses, so
			// they end up here as well.
			part.delete();
			sendError(from,to,e.toString());
		}
		finally
		{
			if (connection!=null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(String name, String from, String to)
	{
		Intent intent=new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA+"FROM_URI",from);
		intent.putExtra(EXTRA+"TO_PATH",to);
		return intent;
	}

	private void sendError(String from, String to, String message)
	{
		// The message is the exception text, the refused type, or the path that could not be
		// written.
		sendBroadcast(broadcast("ERROR",from,to).putExtra(EXTRA+"ERROR_MESSAGE",message));
	}
}
