/*
 * save turns the held playlist into one JSON object (fields, info, tracks, play order, save time)
 * and writes it as UTF-8 to an app-private file; load reads such a file back and replaces the held
 * playlist only when every field parses, after which getPlaylist returns it. state is volatile so
 * another thread can set CANCELLED mid-load; load returns normally when cancelled or on bad JSON,
 * so callers check isCancelled and isFailed afterwards.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Saves a playlist with its save time as JSON in a private file of the app, and loads it back.
 * A missing file throws FileNotFoundException; a cancelled or unreadable load sets the state.
 */
public class PlaylistStore {

	/** Save time of the loaded or saved playlist, in ms since the epoch. */
	long timestamp;
	/** Set to CANCELLED from the main thread to stop a load. */
	volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
	/**
	 * Null until a load succeeds or the saving constructor sets it; save dereferences it.
	 */
	private Playlist playlist;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist getPlaylist(Context context) {
		return playlist;
	}

	void load(Context context, String filename) throws IOException {
		// A store cancelled before the call never opens the file.
		if (state == PlaylistStoreState.CANCELLED) {
			return;
		}
		state = PlaylistStoreState.RUNNING;
		final StringBuilder text = new StringBuilder();
		// A missing file throws here, before the try, leaving state RUNNING.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try {
			String line;
			// Cancellation is checked once per line; the newline that readLine drops is appended
			// back.
			while ((line = reader.readLine()) != null && state != PlaylistStoreState.CANCELLED) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			state = PlaylistStoreState.FAILED;
			throw e;
		} finally {
			reader.close();
		}
		// A partial read is discarded here and the held playlist stays as it was.
		if (state == PlaylistStoreState.CANCELLED) {
			return;
		}
		try {
			final JSONObject json = new JSONObject(text.toString());
			final Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
			loaded.title = json.optString("title", null);
			// valueOf throws IllegalArgumentException on an unknown name, caught below like bad
			// JSON.
			loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			loaded.playerState = PlayerState.valueOf(json.getString("playerState"));
			final JSONObject info = json.getJSONObject("info");
			for (Iterator<String> keys = info.keys(); keys.hasNext();) {
				final String key = keys.next();
				loaded.info.put(key, info.getString(key));
			}
			final JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject t = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioCacheId.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				// Tracks go straight into items, not through add, so the play order comes only
				// from the saved order array.
				loaded.items.add(item);
			}
			final JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++) {
				loaded.order.add(order.getInt(i));
			}
			loaded.currentIndex = json.getInt("currentIndex");
			// Assigned only after every read succeeded, so a failed parse leaves timestamp and
			// playlist as before.
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			state = PlaylistStoreState.FINISHED;
		} catch (JSONException e) {
			state = PlaylistStoreState.FAILED;
		} catch (IllegalArgumentException e) {
			state = PlaylistStoreState.FAILED;
		}
	}

	void save(Context context, String filename) throws IOException {
		state = PlaylistStoreState.RUNNING;
		final String text;
		try {
			final JSONObject json = new JSONObject();
			// Set before the write, so it changes even when the write fails.
			timestamp = System.currentTimeMillis();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			// On Android a null value removes the key, which load's optString reads back as null.
			json.put("title", playlist.title);
			json.put("playlistMode", playlist.playlistMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playerState", playlist.playerState.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("info", new JSONObject(playlist.info));
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				final JSONObject t = new JSONObject();
				t.put("uri", item.getUri());
				t.put("title", item.getTitle());
				t.put("description", item.getDetails());
				t.put("type", item.getTrackType().name());
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				tracks.put(t);
			}
			json.put("tracks", tracks);
			// Order holds indexes into tracks, so it matches only while tracks keep this list
			// order.
			json.put("order", new JSONArray(playlist.order));
			text = json.toString();
		} catch (JSONException e) {
			state = PlaylistStoreState.FAILED;
			// JSON errors are rethrown as IOException so callers catch one type.
			throw new IOException(e.toString());
		}
		// MODE_PRIVATE overwrites any earlier file of the same name.
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			state = PlaylistStoreState.FAILED;
			throw e;
		} finally {
			out.close();
		}
		state = PlaylistStoreState.FINISHED;
	}

	boolean isPending() {
		return state == PlaylistStoreState.PENDING;
	}

	boolean isRunning() {
		return state == PlaylistStoreState.RUNNING;
	}

	boolean isCancelled() {
		return state == PlaylistStoreState.CANCELLED;
	}

	boolean isFailed() {
		return state == PlaylistStoreState.FAILED;
	}
}
