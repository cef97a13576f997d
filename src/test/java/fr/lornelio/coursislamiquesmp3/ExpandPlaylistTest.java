/*
 * For each screen supplied by the parameterized ScreenJob base, runs the load, expand and save
 * path of the screen's playlist. A Robolectric shadow of Resources rewrites every string array
 * whose resource name ends in _track_types, so that its last entry is "playlist". The test seeds a
 * saved one-item playlist file and opens the screen. It then triggers refresh from the menu,
 * watches the progress bar appear and disappear around host.settle(), and reads the saved file
 * back to compare titles.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Job 10: an expandable playlist is loaded, refreshed (expanded) and saved through the screen's playlist manager,
 * with the progress in the action bar. No shipped playlist is expandable, so here each screen's last track is of the
 * "playlist" kind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ExpandPlaylistTest.LastTrackIsPlaylist.class)
public class ExpandPlaylistTest extends ScreenJob {
	@Implements(Resources.class)
	public static class LastTrackIsPlaylist extends ShadowResources {
		@RealObject
		Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			// The @Direct reflector calls the real getStringArray and bypasses this shadow, which
			// would otherwise call itself.
			String[] values = reflector(RealArrays.class, real).getStringArray(id);
			if (real.getResourceEntryName(id).endsWith("_track_types")) {
				// The last entry is replaced in the returned array, so an empty _track_types array
				// would throw an index exception here.
				values[values.length - 1] = "playlist";
			}
			return values;
		}

		@ForType(Resources.class)
		interface RealArrays {
			@Direct
			String[] getStringArray(int id);
		}
	}

	@Test
	public void loadExpandSave() throws Exception {
		// Each screen gets its own file name.
		String file = name() + "_playlist.json";
		// The file is written before the screen opens, so the screen's initial load shows only the
		// single saved title.
		new PlaylistStore(playlist(new String[] { "saved.mp3", "Saved lesson", "", "asset" })).save(host.app, file);
		open();
		assertEquals(Arrays.asList("Saved lesson"), rows());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(windowShows(ProgressBar.class));
		host.settle();
		assertFalse(windowShows(ProgressBar.class));
		// After expanding, the rows are exactly the screen's resource titles and the seeded entry
		// is gone.
		assertEquals(Arrays.asList(titles()), rows());

		// A fresh store reading the same file shows that the expanded list was saved, not only
		// displayed.
		PlaylistStore store = new PlaylistStore();
		store.load(host.app, file);
		Playlist saved = store.getPlaylist(host.app);
		List<String> savedTitles = new ArrayList<String>();
		for (int i = 0; i < saved.size(); i++) {
			savedTitles.add(saved.getItem(i).getTitle());
		}
		assertEquals(Arrays.asList(titles()), savedTitles);
	}
}
