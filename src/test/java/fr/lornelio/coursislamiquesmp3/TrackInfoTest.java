/*
 * Runs the three info tasks, MediaMetadataTask, UrlInfoTask and LiveInfoTask, each with a lambda
 * listener that stores its result in a field, and checks what lands there. Tags come from
 * Robolectric's metadata retriever shadow, keyed by the data source the task will open, and the
 * live status comes from a local HTTP server. Each task is awaited and then the main looper is
 * drained, so the listener has run before the asserts. A failed task must deliver the shared empty
 * object, and the asserts check it by identity.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info: an asset's tags, a remote file's tags and a live stream's status reach their listeners. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Set only by the listeners, so each holds the last result delivered.
	 */
	private TrackInfo trackInfo;
	private StreamInfo streamInfo;

	/**
	 * get waits for the background work, and idling the main looper then runs the result callback
	 * posted there; without the idle the field could still be unset.
	 */
	private static void finish(AsyncTask<?, ?, ?> started) throws Exception {
		started.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsReachListener() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio63370/playlist_470190_511117_63370/lesson1_part1.mp3");
		// The shadow matches tags by data source, so the source is built from the same descriptor,
		// offset and length the task will read.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Lornelio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lesson 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		// The asset descriptor itself is the task's input.
		finish(new MediaMetadataTask(t -> trackInfo = t).execute(afd));
		// Without an artist tag the album artist stands in.
		assertEquals("Lornelio", trackInfo.getArtist());
		assertEquals("Lesson 1", trackInfo.getAlbum());
		assertEquals("2015", trackInfo.getYear());
	}

	@Test
	public void remoteTagsOrEmptyOnFailure() throws Exception {
		// The retriever shadow answers for this URL by its string, so no server is needed.
		String url = "http://127.0.0.1:1/lesson.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lornelio");
		finish(new UrlInfoTask(t -> trackInfo = t).execute(url));
		assertEquals("Lornelio", trackInfo.getArtist());
		// A tag with no stored value comes back as an empty string, not null.
		assertEquals("", trackInfo.getYear());

		String broken = "http://127.0.0.1:1/broken.mp3";
		// An exception registered for this source makes the retriever throw when the task opens
		// it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		finish(new UrlInfoTask(t -> trackInfo = t).execute(broken));
		// A failed read yields the one shared empty instance, hence the identity check.
		assertSame(TrackInfo.empty(), trackInfo);
	}

	@Test
	public void liveStatusFromServerOrEmptyWhenOffline() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the status page at the path the task reaches on the stream's host.
		server.createContext("/7.html", exchange -> {
			// Like a SHOUTCAST server, the status page goes only to browsers; others get audio.
			String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
			// By the asserts below, the comma-separated fields map in order to current listeners,
			// status, peak, max, unique listeners, bitrate and song title. The title keeps its own
			// comma, so the title is everything after the sixth comma.
			byte[] body = (agent.contains("Mozilla")
					? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Sura 1, part 2</body></html>"
					: "ICY 200 OK").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		try {
			finish(new LiveInfoTask(s -> streamInfo = s).execute(url));
		} finally {
			// The server stops right after the first fetch, so the second fetch below finds
			// nothing serving.
			server.stop(0);
		}
		assertEquals(3, streamInfo.getCurrentListeners());
		assertEquals(1, streamInfo.getStatus());
		assertEquals(9, streamInfo.getPeakListeners());
		assertEquals(100, streamInfo.getMaxListeners());
		assertEquals(2, streamInfo.getUniqueListeners());
		assertEquals(128, streamInfo.getBitrate());
		assertEquals("Sura 1, part 2", streamInfo.getSongTitle());

		finish(new LiveInfoTask(s -> streamInfo = s).execute(url));
		// With the server gone, the task delivers the shared empty StreamInfo.
		assertSame(StreamInfo.empty(), streamInfo);
	}
}
