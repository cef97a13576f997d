package fr.lornelio.coursislamiquesmp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a playlist: on a screen, from its folder, its four track arrays and its modes; in a
 * playlist manager, as the expanded copy of a playlist, which can be cancelled from another
 * thread while it builds.
 */
public class PlaylistBuilder {

	private String id;
	private final String name;
	private String title;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final Map<String, String> info = new HashMap<String, String>();
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	private volatile PlaylistStoreState state = PlaylistStoreState.PENDING;

	PlaylistBuilder(Context context) {
		this(null, null);
	}

	PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The asset folder, which is also the playlist's id. */
	PlaylistBuilder setFolder(String folder) {
		id = folder;
		return this;
	}

	/** Takes the tracks from four parallel string arrays: files, titles, descriptions, types. */
	PlaylistBuilder setTrackArrays(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		final Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
	}

	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/** Nothing reads the expand mode or the owner class once the playlist is built. */
	PlaylistBuilder setExpandMode(ExpandMode mode) {
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	PlaylistBuilder setOwnerClass(String className) {
		return this;
	}

	PlaylistBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	PlaylistBuilder setDescription(String value) {
		return set("description", value);
	}

	PlaylistBuilder setAuthor(String value) {
		return set("author", value);
	}

	PlaylistBuilder setImage(String value) {
		return set("image", value);
	}

	PlaylistBuilder setDate(String value) {
		return set("date", value);
	}

	PlaylistBuilder setGenre(String value) {
		return set("genre", value);
	}

	PlaylistBuilder setArtwork(String value) {
		return set("artwork", value);
	}

	PlaylistBuilder setLanguage(String value) {
		return set("language", value);
	}

	PlaylistBuilder setCategory(String value) {
		return set("category", value);
	}

	private PlaylistBuilder set(String key, String value) {
		info.put(key, value);
		return this;
	}

	/** Returns null when cancelled. */
	Playlist build() {
		if (state == PlaylistStoreState.CANCELLED) {
			return null;
		}
		state = PlaylistStoreState.RUNNING;
		final Playlist playlist = new Playlist(id, name);
		playlist.title = title;
		playlist.repeatMode = repeatMode;
		playlist.info.putAll(info);
		for (int i = 0; i < files.length; i++) {
			if (state == PlaylistStoreState.CANCELLED) {
				return null;
			}
			playlist.add(new AudioItem(files[i], titles[i], descriptions[i], AudioCacheId.parse(types[i])));
		}
		playlist.setPlaylistMode(playlistMode);
		if (state == PlaylistStoreState.CANCELLED) {
			return null;
		}
		state = PlaylistStoreState.FINISHED;
		return playlist;
	}

	void cancel() {
		state = PlaylistStoreState.CANCELLED;
	}

	boolean isCancelled() {
		return state == PlaylistStoreState.CANCELLED;
	}

	boolean isPending() {
		return state == PlaylistStoreState.PENDING;
	}

	boolean isRunning() {
		return state == PlaylistStoreState.RUNNING;
	}
}
