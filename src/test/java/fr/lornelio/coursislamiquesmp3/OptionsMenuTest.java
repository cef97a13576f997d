/*
 * Opens each ScreenJob screen and checks the About dialog's title and version text. It then checks
 * that asking for the current track before anything has played shows the no-current-track toast.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: About, and go to current track, from the options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OptionsMenuTest extends ScreenJob {
	@Test
	public void aboutAndCurrentTrack() {
		open();
		menu(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.about_dialog_title, string(R.string.app_name)), shadowOf(about).getTitle().toString());
		// The shown version must be formatted from "1.0".
		assertEquals(string(R.string.about_dialog_app_version, "1.0"), shownText(about, R.id.app_version));

		menu(R.id.goto_current_track);
		// Nothing has been played on this freshly opened screen, so there is no current track.
		assertEquals(string(R.string.no_current_track), toast());
	}
}
