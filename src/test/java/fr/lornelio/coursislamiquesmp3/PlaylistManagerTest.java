/*
 * Drives Audio63378_PlaylistManager by calling onHandleIntent directly with EXPAND, LOAD and SAVE
 * intents, and records what it broadcasts to a receiver filtered for its five answer actions. Each
 * answer is recorded as the action suffix, plus ":STATUS" when a status extra is present. send()
 * returns the answers as a list string such as "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]". The current
 * playlist is held statically on the manager class, so the tests set and read it between sends.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio63378's manager, sent what the screen sends, answering to a receiver filtered as the screen's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are named under the screen-specific M prefix, while extras use the X
	 * prefix without the screen name.
	 */
	private static final String M = "fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.";
	private static final String X = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.";
	private static final String FILE = "Audio63378_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<String>();
	private Audio63378_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(M + "broadcast." + b);
		}
		// The filter also lists the default category, as the screen's filter does.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				answers.add(intent.getAction().substring((M + "broadcast.").length()) + (status != null ? ":" + status : ""));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		manager = Robolectric.buildService(Audio63378_PlaylistManager.class).create().get();
	}

	/** Hands the intent to the manager as the host would and returns the broadcasts received. */
	private String send(String action, Intent extras) {
		// Cleared first so the result holds only this call's answers.
		answers.clear();
		Intent intent = new Intent(M + "action." + action, null, app, Audio63378_PlaylistManager.class).putExtras(extras);
		manager.onHandleIntent(intent);
		// Broadcasts are delivered on the main looper, so they reach the receiver only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		return answers.toString();
	}

	private Intent load() {
		// 86400000 ms is 24 hours.
		return new Intent().putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
	}

	@Test
	public void expandSaveAndLoadAreAnsweredByBroadcasts() {
		Audio63378_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
				.setFolder("Audio63378/playlist_470190_511117_63378").setExpandMode(ExpandMode.AUTOMATIC).build());
		Intent expand = new Intent()
				.putExtra(X + "FILES_RES_ID", R.array.Audio63378_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio63378_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio63378_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio63378_track_types)
				.putExtra(X + "FILENAME", FILE)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		// With SAVE_AFTER_EXPANDING set, one call answers both expanded and saved, in that order.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send("EXPAND", expand));
		Playlist expanded = Audio63378_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());

		// Clearing the static playlist means the next LOAD can only fill it from the file.
		Audio63378_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("[PLAYLIST_LOADED]", send("LOAD", load()));
		Playlist loaded = Audio63378_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isIdenticalTo(expanded));

		// The current index is changed on the loaded playlist and saved, so the reload checks that
		// the index is persisted.
		loaded.setCurrentIndex(1);
		assertEquals("[PLAYLIST_SAVED]", send("SAVE", new Intent().putExtra(X + "FILENAME", FILE)));
		assertEquals(PlaylistStatus.SAVED, Audio63378_PlaylistManager.readStatus(app));
		send("LOAD", load());
		assertEquals(1, Audio63378_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception {
		// No file exists yet, so the load reports NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", send("LOAD", load()));

		// A file saved 25 hours ago.
		Playlist playlist = new PlaylistBuilder(app).setFolder("Audio63378/playlist_470190_511117_63378").build();
		new PlaylistStore(playlist).save(app, FILE);
		// Only the first line is read, so this relies on the store writing its JSON on a single
		// line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(app.openFileInput(FILE), "UTF-8"));
		JSONObject json = new JSONObject(reader.readLine());
		reader.close();
		// 25 hours back is 90000000 ms, past the 86400000 ms limit that load() passes, so the load
		// reports STALE.
		json.put("timestamp", System.currentTimeMillis() - 25L * 3600000L);
		OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send("LOAD", load()));
		// With no maximum age the same file loads.
		assertEquals("[PLAYLIST_LOADED]", send("LOAD", load().putExtra(X + "MAX_AGE_MILLISECS", 0L)));
	}
}
