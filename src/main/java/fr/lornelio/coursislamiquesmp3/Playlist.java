package fr.lornelio.coursislamiquesmp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen's tracks, in resource order, with the play order, the current track, the modes and
 * the player state. Its id is the asset folder of the screen.
 */
public class Playlist {

	final String id;
	final String name;
	String title;
	/** Metadata copied by the manager's expansion (description, author, language...). */
	final Map<String, String> info = new HashMap<String, String>();
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order: indexes into items. */
	final List<Integer> order = new ArrayList<Integer>();
	int currentIndex = -1;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Appends a track at the end of both the list and the play order. */
	void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	String getId() {
		return id;
	}

	/** The asset folder, the same string as the id. */
	String getFolder() {
		return id;
	}

	String getName() {
		return name;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return info.get("description");
	}

	String getAuthor() {
		return info.get("author");
	}

	String getImage() {
		return info.get("image");
	}

	String getDate() {
		return info.get("date");
	}

	String getGenre() {
		return info.get("genre");
	}

	String getArtwork() {
		return info.get("artwork");
	}

	String getLanguage() {
		return info.get("language");
	}

	String getCategory() {
		return info.get("category");
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/** A change to SHUFFLE shuffles the play order; a change to SEQUENTIAL restores it. */
	void setPlaylistMode(PlaylistMode mode) {
		if (mode != playlistMode) {
			playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				shuffle();
			} else {
				Collections.sort(order);
			}
		}
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/** Reorders the play order only; the list keeps its resource order. */
	void shuffle() {
		Collections.shuffle(order);
	}

	boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps under ALL_TRACKS and stays
	 * otherwise; under ONE_TRACK only a MANUAL advance moves. Returns false when it stays.
	 */
	boolean moveToNext(TrackAdvanceReason reason) {
		if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackAdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping at the start under ALL_TRACKS. */
	boolean moveToPrevious() {
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Same playlist: the same id, that is the same screen's folder. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Same track URIs in the same list order. */
	boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	boolean isIdenticalTo(Playlist other) {
		return isSamePlaylist(other) && hasSameTracks(other);
	}

	/** Called before the comparisons; they need no preparation. */
	static void prepareComparison() {
	}

	/**
	 * A screen's playlist is expanded by its manager when one of its tracks is of the "playlist"
	 * kind; otherwise it is built directly from the arrays.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final int count = Math.min(types.length, resources.getStringArray(filesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioCacheId.parse(types[i]) == AudioCacheId.PLAYLIST) {
				return true;
			}
		}
		return false;
	}
}
