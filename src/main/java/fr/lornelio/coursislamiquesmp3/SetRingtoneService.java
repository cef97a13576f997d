/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras, and addToMediaStore opens the track through openTrack and writes it through copy
 * into a new media store entry. Only once that entry's uri is returned is it made the default
 * sound for the type and RINGTONE_SET broadcast. Any exception along the way ends in the ERROR
 * broadcast instead.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies the track (an asset in
 * AUDIO_FOLDER, else the cached download, else the URL) to the shared Ringtones, Notifications or
 * Alarms folder, adds it to the media store and makes it the default sound for RINGTONE_TYPE.
 * Answers with RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra key and broadcast action is this prefix plus a short name, so senders and
	 * receivers must build them the same way.
	 */
	private static final String PREFIX = "fr.lornelio.coursislamiquesmp3.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try
		{
			// The default can only be set once the media store has an entry, so the insert must
			// succeed first; addToMediaStore turns a null uri into an IOException.
			Uri uri = addToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null exception message into the text "null" rather than
			// leaving the extra null.
			sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		String uri = item.getUri();
		// Assets are looked up under the folder when one is given: folder "audio" and uri "a.mp3"
		// open "audio/a.mp3"; a null or empty folder opens the uri as is.
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
		// A copy already in the default cache is read in preference to fetching the URL again.
		File cached = new File(AudioCacheMap.DEFAULT_CACHE.createFilePath(uri));
		return cached.exists() ? new FileInputStream(cached) : new URL(uri).openStream();
	}

	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		String name = AudioCacheMap.DEFAULT_CACHE.getDisplayName(item.getUri());
		// Alarm and notification types pick their own shared folder; any other type, ringtone
		// included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		// Without a title the display name is used, so the entry always has one.
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For the three known types exactly one of these flags is true; for any other type none
		// is.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		InputStream in = openTrack(item, folder);
		try
		{
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: the media store creates the file and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The null check comes before openOutputStream, which needs a real entry to write
				// into.
				if (uri == null)
					throw new IOException("Media store refused " + name);
				// copy closes the media store's stream when it finishes, even on failure.
				copy(in, resolver.openOutputStream(uri));
			} else {
				// Before Android 10 the file is written straight into the public folder and its
				// path is recorded in DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Removing any row already pointing at this path keeps a repeated request from
				// leaving two entries for one file.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				uri = resolver.insert(table, values);
				if (uri == null)
					throw new IOException("Media store refused " + name);
			}
			return uri;
		} finally {
			// Only the input is closed here, since copy has closed the output; if openTrack threw,
			// there is nothing open and the exception goes straight to onHandleIntent.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
