package fr.lornelio.coursislamiquesmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the UI thread, then tells its callback.
 */
final class PlayCachedTask extends AsyncTask<String, Void, Boolean>
{
	final DownloadCallback callback;

	PlayCachedTask(DownloadCallback callback)
	{
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onFinished(deleted);
	}
}
