/*
 * Plays the first row, then fakes a drag on the seek bar by calling its listener in the order a
 * touch would: start, a user progress change, stop. The service position, the elapsed text and the
 * bar must all follow, and the bar keeps moving with the clock.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 5: dragging the seek bar moves the playing track and the elapsed time. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SeekTest extends ScreenJob {
	@Test
	public void dragSeeks() {
		open();
		tapRow(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		// The progress is set on the bar and also passed to the listener, as a real drag does
		// both; 45000 ms reads as 0:45.
		bar.setProgress(45000);
		listener.onProgressChanged(bar, 45000, true);
		listener.onStopTrackingTouch(bar);
		host.settle();

		assertEquals(45000, service().getCurrentPosition());
		assertEquals("0:45", text(R.id.time_current));
		assertEquals(45000, bar.getProgress());
		host.advance(1000);
		// After one simulated second the bar should be near 46000; the 100 ms delta absorbs tick
		// timing.
		assertEquals(46000, bar.getProgress(), 100);
	}
}
