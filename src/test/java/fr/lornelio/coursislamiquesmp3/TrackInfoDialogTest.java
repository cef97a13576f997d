package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 6: track info from a row's context menu, for an asset track, a remote file and a live stream, the no-info
 * dialog, and the dialog restored after a rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoDialogTest extends ScreenJob {
	/** Long press on the row, Track info, and the dialog that comes once the info is fetched. */
	private Dialog trackInfo(int position) {
		longPress(position, R.string.audio_context_menu_track_info);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Presses OK. Android prepares a managed dialog each time it is shown, Robolectric's shadow only when it makes
	 * it, so the dialog is removed here to be made and prepared again by the next show.
	 */
	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.removeDialog(2);
		host.settle();
	}

	/** Tags the screen's first shipped lesson with an artist and a year. */
	private void tagFirstLesson() throws Exception {
		String lesson = host.app.getResources().getStringArray(res("_track_files", "array"))[0];
		// the tags of an asset are found by its place in the package, whoever opens it
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		AssetFileDescriptor afd = host.app.getAssets().openFd(folder() + "/" + lesson);
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lornelio");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
	}

	@Test
	public void trackInfoDialogs() throws Exception {
		String description = host.app.getResources().getStringArray(res("_track_descriptions", "array"))[0];
		tagFirstLesson();
		open();

		Dialog dialog = trackInfo(0);
		assertEquals(titles()[0], shownText(dialog, R.id.title_text));
		assertEquals("Lornelio", shownText(dialog, R.id.artist_text));
		assertEquals("2015", shownText(dialog, R.id.year_text));
		assertNull(shownText(dialog, R.id.album_text));
		assertEquals(description.isEmpty() ? null : description, shownText(dialog, R.id.description_text));
		host.rotate();
		activity = (com.actionbarsherlock.app.SherlockListActivity) host.screen.get();
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles()[0], shownText(dialog, R.id.title_text));
		assertEquals("Lornelio", shownText(dialog, R.id.artist_text));
		ok(dialog);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>3,1,9,100,2,128,Sura 1</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(site + "/remote.mp3", new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
			handIn(playlist(new String[] { site + "/remote.mp3", "Remote lesson", "From the site", "url" },
					new String[] { site + "/;stream.mp3", "Live lessons", "", "stream" },
					new String[] { "missing.mp3", "Missing lesson", "Not shipped", "asset" }));

			dialog = trackInfo(0);
			assertEquals("Remote lesson", shownText(dialog, R.id.title_text));
			assertEquals("Remote album", shownText(dialog, R.id.album_text));
			assertEquals("From the site", shownText(dialog, R.id.description_text));
			ok(dialog);

			dialog = trackInfo(1);
			String line = System.getProperty("line.separator");
			assertEquals("Live lessons" + line + line + "Sura 1", shownText(dialog, R.id.title_text));
			assertEquals(string(R.string.metadata_status_online) + line + string(R.string.metadata_current_listeners, 3, 2)
					+ line + string(R.string.metadata_peak_listeners, 9) + line + string(R.string.metadata_max_listeners, 100)
					+ line + string(R.string.metadata_bitrate, 128), shownText(dialog, R.id.shoutcast_text));
			ok(dialog);
		} finally {
			server.stop(0);
		}

		dialog = trackInfo(2);
		assertEquals("Missing lesson", shownText(dialog, R.id.title_text));
		assertNull(shownText(dialog, R.id.artist_text));
		assertNull(shownText(dialog, R.id.shoutcast_text));
		assertEquals("Not shipped", shownText(dialog, R.id.description_text));
	}

	/** A rotation while an asset's info is fetched, as the screen's expandable playlist loads again: the info comes. */
	@Test
	@Config(shadows = ExpandPlaylistTest.LastTrackIsPlaylist.class)
	public void rotationWhileFetchingInfo() throws Exception {
		tagFirstLesson();
		open();
		activity.onContextItemSelected(item(contextMenu(0), string(R.string.audio_context_menu_track_info)));
		host.rotate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(titles()[0], shownText(dialog, R.id.title_text));
		assertEquals("Lornelio", shownText(dialog, R.id.artist_text));
	}
}
