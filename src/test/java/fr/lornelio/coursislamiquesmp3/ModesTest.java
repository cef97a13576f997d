/*
 * On each screen supplied by ScreenJob, checks shuffle and repeat as set from the options menu and
 * by tapping the indicator boxes. Each change must swap the indicator drawable and show a toast;
 * shuffle and repeat are also checked on the AudioService. The last settings must come back after
 * the screen is destroyed and reopened.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 4: shuffle and repeat from the options menu and the indicator boxes: indicator, toast, kept on a restart. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesTest extends ScreenJob {
	@Test
	public void shuffleAndRepeat() {
		open();
		menu(R.id.shuffle_mode_on);
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		// Tapping the shuffle box toggles the mode, here from on to off and back to on.
		click(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(string(R.string.audio_shuffle_is_off), toast());
		click(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals(string(R.string.audio_shuffle_is_on), toast());

		// The repeat box cycles from off to one track, then to all tracks, then back to off.
		click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
		assertEquals(string(R.string.repeating_current_song), toast());
		click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		assertEquals(string(R.string.repeating_all_songs), toast());
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_off, image(R.id.indicator_repeat));
		assertEquals(string(R.string.repeat_is_off), toast());
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
		menu(R.id.repeat_mode_off);
		assertEquals(R.drawable.ic_indicator_repeat_off, image(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);

		// The screen is torn down with shuffle on and repeat set to all tracks; reopening must
		// restore both indicators.
		host.screen.pause().stop().destroy();
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
	}
}
