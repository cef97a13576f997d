/*
 * Exercises the audio cache service under Robolectric, with a local HTTP server answering every
 * download. Each test starts the service with a screen-style intent, then hands the helper-service
 * intent it queued (FileDownloader, AudioCacheLoader or AudioCacheSaver) to a freshly created
 * instance of that service, and idles the main looper so results and broadcasts are delivered.
 * Actions and their extras are sent under the SCREEN prefix. Broadcasts, their extras and the
 * loader's filename extra are read under the CACHE prefix. The server stores the Accept header of
 * the latest request in a field that the assertions read afterwards.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache service as the screens drive it, with its helper services run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String SCREEN = "fr.lornelio.coursislamiquesmp3.";
	private static final String CACHE = "fr.sampledev.coursislamiquesmp3.";
	private Application app;
	private HttpServer server;
	/**
	 * Accept header of the most recent request, written by the server's handler and read by a test
	 * once the download has returned.
	 */
	private String accept;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work on the calling thread, so a task has finished when it is started and
		// only its main-looper callbacks remain for idle() to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// .html paths answer as a captive portal would; the others as audio.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = (html ? "<html>sign in</html>" : "ID3 lesson").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
			// Passing the body length sends a fixed Content-Length, so the client reads exactly
			// these bytes before close() ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Pops the oldest start request not yet taken from the shadow application, so calls must
	 * follow the order in which the service queued them. It fails with a NullPointerException when
	 * nothing is queued, and with an assertion error when the target class differs.
	 */
	private Intent nextStarted(Class<?> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Walks backwards so that, when the same action was broadcast several times, the newest one is
	 * returned.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		throw new AssertionError("no " + action);
	}

	/**
	 * Runs every task already posted to the main looper, including AsyncTask completions and
	 * pending broadcasts.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screens' DOWNLOAD intent, then the download the service starts. */
	private AudioCacheService download(String uri) {
		// Only onCreate runs through the controller; the start command is called directly with
		// start id 1.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.onStartCommand(new Intent(SCREEN + "AudioCache.action.DOWNLOAD")
				.putExtra(SCREEN + "extra.FROM_URI", uri).putExtra(SCREEN + "extra.AUTOPLAY", true), 0, 1);
		// The downloader's intent is handled synchronously, so the file is written before idle()
		// delivers the service's follow-up work.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
		idle();
		return service;
	}

	private void load(String filename) {
		Intent intent = nextStarted(AudioCacheLoader.class);
		// Fails unless the queued loader intent names exactly this cache file.
		assertEquals(filename, intent.getStringExtra(CACHE + "extra.FILENAME"));
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		idle();
	}

	@Test
	public void downloadLandsComplete() throws IOException {
		// The URI carries a percent-escaped space and a query string; the assertions only need the
		// service to map this exact string to one cached file.
		String uri = url("/lessons/lesson%201.mp3?v=2");
		AudioCacheService service = download(uri);
		// The download request must ask for any audio type.
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		File file = new File(service.getFilePath(uri));
		assertEquals("ID3 lesson", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// No file with the .part suffix may remain beside the finished file.
		assertFalse(new File(file + ".part").exists());
		// The AUTOPLAY flag sent with the request comes back on the DOWNLOADED broadcast.
		assertTrue(lastBroadcast(CACHE + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(CACHE + "extra.AUTOPLAY", false));
	}

	@Test
	public void htmlAnswerEndsInError() {
		// A path ending in .html makes the server answer text/html with status 200, so the failure
		// can only come from the content type.
		String uri = url("/lesson.html");
		AudioCacheService service = download(uri);
		assertEquals(CacheState.ERROR, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		Intent error = lastBroadcast(CACHE + "AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(CACHE + "extra.FILE"));
		// The error message must name the rejected content type.
		assertTrue(error.getStringExtra(CACHE + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void deleteRemovesFileAndMark() {
		String uri = url("/lesson.mp3");
		AudioCacheService service = download(uri);
		File file = new File(service.getFilePath(uri));
		// A second command on the same instance, with start id 2, deletes what the first one
		// downloaded.
		service.onStartCommand(new Intent(SCREEN + "AudioCache.action.DELETE").putExtra(SCREEN + "extra.FROM_URI", uri), 0, 2);
		idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// After a delete the entry reads READY rather than NONE, while isCached turns false.
		assertEquals(CacheState.READY, service.getStatus(uri));
		assertEquals(uri, lastBroadcast(CACHE + "AudioCache.broadcast.DELETED").getStringExtra(CACHE + "extra.FROM_URI"));
	}

	@Test
	public void mapSurvivesRestartThroughSaveAndLoad() {
		// No server is involved; entries are set by hand on the loaded map.
		String uri = "http://example.invalid/lesson.mp3";
		AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
		first.switchCache("Audio63585_cache.dat");
		// switchCache queues a loader for the named file; running it before the setters ensures
		// the map the setters fill is in place.
		load("Audio63585_cache.dat");
		first.setFilePath(uri, "/cache/lesson.mp3");
		first.setComplete(uri, true);
		first.setProgressStatus(uri, 4200, CacheState.PAUSED);
		// Destroying the service queues an AudioCacheSaver intent that carries the map.
		first.onDestroy();
		// Through a Parcel, as the intent travels on a device.
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a parcel and reading it back checks that the map extra survives
		// parceling.
		nextStarted(AudioCacheSaver.class).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent save = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader, the AudioCacheMap extra could not be rebuilt when the extras
		// are unparceled.
		save.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);

		// A new instance has to get its entries from the file the saver wrote.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.switchCache("Audio63585_cache.dat");
		load("Audio63585_cache.dat");
		assertTrue(second.isCached(uri));
		assertEquals("/cache/lesson.mp3", second.getFilePath(uri));
		assertEquals(CacheState.PAUSED, second.getStatus(uri));
		// Progress is restored together with the PAUSED state.
		assertEquals(4200, second.getItem(uri).progress);
		// An unknown URI reads NONE, unlike a deleted one, which reads READY.
		assertEquals(CacheState.NONE, second.getStatus("http://example.invalid/other.mp3"));
	}
}
