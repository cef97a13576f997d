/*
 * For each ScreenJob screen, taps a row and follows playback through play, pause, resume and stop.
 * It checks the AudioService state against the screen's title, seek bar, times and play and pause
 * buttons. host.advance moves the clock so that the per-second updates and the blinking while
 * paused can be observed.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 2: a tapped row plays through AudioService; title, seek bar and times follow; pause, play, stop, menu stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayTrackTest extends ScreenJob {
	@Test
	public void rowPlaysPausesAndStops() {
		open();
		tapRow(1);
		assertEquals(PlayerState.Playing, service().getPlayerState());
		assertEquals(titles()[1], text(R.id.track_title));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The seek bar's maximum equals the track length in milliseconds, and the total time is
		// shown as minutes and seconds.
		assertEquals(AppHost.TRACK_MS, bar.getMax());
		assertEquals("1:30", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		// the elapsed time follows the track, each second
		host.advance(3000);
		// After 3000 ms the bar must have reached at least 2000, and the elapsed text shows
		// "0:02", so updates may trail the clock by up to a second.
		assertTrue(bar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		int paused = service().getCurrentPosition();
		assertEquals(PlayerState.Paused, service().getPlayerState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// while paused the elapsed time blinks
		boolean visible = shown(R.id.time_current);
		host.advance(500);
		// Half a second later the elapsed-time view must have flipped its visibility.
		assertEquals(!visible, shown(R.id.time_current));

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getPlayerState());
		// Resuming continues from the paused position, within 100 ms.
		assertEquals(paused, service().getCurrentPosition(), 100);
		assertTrue(shown(R.id.pause));
		host.advance(500);
		assertTrue(shown(R.id.time_current));

		click(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getPlayerState());
		// Stopping resets the elapsed time to 0:00 and clears the title.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		tapRow(0);
		assertEquals(titles()[0], text(R.id.track_title));
		// The menu's stop item must behave like the stop button.
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getPlayerState());
		assertTrue(shown(R.id.play));
	}
}
