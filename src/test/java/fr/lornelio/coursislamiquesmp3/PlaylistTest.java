/*
 * Checks Playlist, PlaylistBuilder and PlaylistStore against the Audio63370 resource arrays.
 * build() assembles the playlist the way that screen does when its list is not expandable, giving
 * three items and no current track. The tests read the items, walk next and previous under each
 * repeat and playlist mode, and save then load the playlist through a JSON file in app storage.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** As Audio63370 builds its playlist when it is not expandable. */
	private Playlist build() {
		return new PlaylistBuilder(context)
				.setFolder("Audio63370/playlist_470190_511117_63370")
				.setTrackArrays(context, R.array.Audio63370_track_files, R.array.Audio63370_track_titles,
						R.array.Audio63370_track_descriptions, R.array.Audio63370_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(PlaylistMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF)
				.setOwnerClass(Audio63370.class.getName())
				.build();
	}

	@Test
	public void buildsAScreenPlaylistFromItsArrays() throws IOException {
		// The screen's arrays are not expandable, which is the case build() reproduces.
		assertFalse(Playlist.isExpandable(context, R.array.Audio63370_track_types, R.array.Audio63370_track_files));
		Playlist playlist = build();
		assertEquals(3, playlist.size());
		AudioItem second = playlist.getItem(1);
		assertEquals("lesson1_part2.mp3", second.getUri());
		assertEquals("Lesson 1, part 2", second.getTitle());
		assertEquals("Lesson 1, part 2 of 3.", second.getDetails());
		assertTrue(second.isAsset());
		// A newly built playlist has no current track, so its index is -1.
		assertEquals(-1, playlist.getCurrentIndex());
		// Playback opens each track from the playlist's folder in the assets.
		context.getAssets().open(playlist.getFolder() + "/" + second.getUri()).close();
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		Playlist playlist = build();
		// OFF: from no track to the first; no move before the first or after the last.
		assertTrue(playlist.moveToNext(TrackAdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.moveToPrevious());
		playlist.setCurrentIndex(2);
		// At the last track with repeat off, a completion reports false and leaves the index
		// unchanged.
		assertFalse(playlist.moveToNext(TrackAdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK: a finished track plays again; a manual move still moves.
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under ONE_TRACK a completion keeps index 2.
		playlist.moveToNext(TrackAdvanceReason.COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS wraps at both ends.
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
		playlist.moveToNext(TrackAdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());
		// SHUFFLE: each track once, in the shuffled order; the list keeps its order.
		playlist.setRepeatMode(RepeatMode.OFF);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.setCurrentIndex(-1);
		Set<Integer> played = new HashSet<Integer>();
		// The loop ends when moveToNext returns false; a repeated index would fail the add, so
		// exactly three distinct tracks are played.
		while (playlist.moveToNext(TrackAdvanceReason.COMPLETED)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
		// Shuffling changes the play order only; item 0 is still the first resource.
		assertEquals("lesson1_part1.mp3", playlist.getItem(0).getUri());
		// Back to SEQUENTIAL: resource order again.
		playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
		playlist.setCurrentIndex(0);
		// Back in SEQUENTIAL mode, a manual next from 0 goes to 1.
		playlist.moveToNext(TrackAdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void storeSavesAndLoadsBack() throws IOException {
		Playlist playlist = build();
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(1);
		playlist.setPlayerState(PlayerState.Paused);
		// Taking the time before saving lets the loaded timestamp be checked to fall between this
		// moment and the end of the load.
		long before = System.currentTimeMillis();
		new PlaylistStore(playlist).save(context, "Audio63370_playlist.json");

		PlaylistStore store = new PlaylistStore();
		store.load(context, "Audio63370_playlist.json");
		Playlist loaded = store.getPlaylist(context);
		assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isIdenticalTo(playlist));
		// hasSameOrder must hold as well, with the playlist saved in SHUFFLE mode.
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayerState.Paused, loaded.getPlayerState());
		assertEquals(1, loaded.getCurrentIndex());
		// Item details survive the round trip along with the modes, player state and index.
		assertEquals("Lesson 1, part 2 of 3.", loaded.getItem(1).getDetails());
	}
}
