package fr.lornelio.coursislamiquesmp3;

import android.view.View;

/**
 * Blinks the current time by hiding the caption, or redisplaying it again.
 *
 */
final class BlinkRunnable3 implements Runnable {
	/** The parent activity window. */
	final Audio63585 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	BlinkRunnable3(Audio63585 activity) {
		this.activity = activity;
	}

	/**
	 * Toggles the visibility of the current time.
	 */
	@Override
	public void run() {
		// While currentTimeView is null, nothing happens and showTimeOnNextBlink is left unchanged.
		if(activity.currentTimeView != null) {
			// toggle visibility on each cycle
			if(activity.showTimeOnNextBlink) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so successive calls alternate between showing and hiding.
			activity.showTimeOnNextBlink = !activity.showTimeOnNextBlink;
		}
	}
}
