/*
 * Opens each screen from its launcher entry and checks its first state without touching anything.
 * It checks the action bar title against the activity's manifest label, the screen's own
 * background drawable, one row per shipped title in order, and the controls of a player that has
 * not started.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 1: from its launcher entry the screen shows its action bar, background image, rows and music controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenOpensTest extends ScreenJob {
	@Test
	public void opensWithRowsAndControls() throws Exception {
		open();

		assertTrue(activity.getSupportActionBar().isShowing());
		// The expected title is the label the package manager loads for this activity, so a title
		// set in the manifest needs no change here.
		assertEquals(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
				.loadLabel(activity.getPackageManager()), activity.getSupportActionBar().getTitle());
		// Background drawables are found by the lowercased screen name plus a suffix; for example,
		// Audio63370 gives audio63370_background_image.
		assertEquals(host.app.getResources().getIdentifier(name().toLowerCase() + "_background_image", "drawable",
				host.app.getPackageName()), image(R.id.background_image));
		assertEquals(Arrays.asList(titles()), rows());
		for (int id : new int[] { R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.seekbar }) {
			assertTrue(shown(id));
		}
		// Nothing plays yet, so pause stays hidden while play shows.
		assertFalse(shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, image(R.id.indicator_repeat));
	}
}
