package fr.lornelio.coursislamiquesmp3;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen, so they are fixed.
 */
final class CachePreferences
{
	private CachePreferences()
	{
	}

	/** The cache lives on external storage, so downloads need it mounted. */
	static boolean canDownload()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Complete entries stay complete while their file exists. */
	static boolean isAutoDeleteEnabled()
	{
		return true;
	}

	/** Entries left QUEUED are not requested again by the list tasks. */
	static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
