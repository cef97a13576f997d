package fr.lornelio.coursislamiquesmp3;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTCAST server in the background and reports it to the
 * listener on the UI thread. The server's /7.html page holds one line,
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * wrapped in HTML. Any failure gives StreamInfo.empty().
 */
public final class LiveInfoTask extends AsyncTask<String, Void, StreamInfo> implements ExtractTask
{
	private StreamInfoListener listener;

	public LiveInfoTask(StreamInfoListener listener) {
		super();
		this.listener = listener;
	}

	static StreamInfo readStatus(String streamUrl)
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(streamUrl);
			connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// The server answers with the audio stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
				page.write(buffer, 0, n);
			in.close();
			// The song title may itself contain commas, so it takes the rest of the line.
			String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 6)
				return StreamInfo.empty();
			int[] values = new int[6];
			for (int i = 0; i < 6; i++)
				values[i] = Integer.parseInt(fields[i].trim());
			return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5],
				fields.length > 6 ? fields[6].trim() : "");
		} catch (Exception e) {
			e.printStackTrace();
			return StreamInfo.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		return readStatus(params[0]);
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo)
	{
		if (!isCancelled() && listener != null)
			listener.onStreamInfo(streamInfo);
	}

	@Override
	protected void onCancelled()
	{
		listener = null;
	}
}
