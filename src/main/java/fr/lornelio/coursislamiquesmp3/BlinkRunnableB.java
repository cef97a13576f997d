package fr.lornelio.coursislamiquesmp3;

import android.view.View;

/**
 * Blinks the indicator by hiding the caption, or redisplaying it again.
 *
 */
final class BlinkRunnableB implements Runnable {
	/** The parent activity window. */
	final Audio63753 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	BlinkRunnableB(Audio63753 activity) {
		this.activity = activity;
	}

	/**
	 * Toggles the visibility of the caption.
	 */
	@Override
	public void run() {
		// While timeCurrentView is null, nothing happens and showTimeOnNextBlink is left unchanged.
		if(activity.timeCurrentView != null) {
			// toggle visibility on each cycle
			if(activity.showTimeOnNextBlink) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so successive calls alternate between showing and hiding.
			activity.showTimeOnNextBlink = !activity.showTimeOnNextBlink;
		}
	}
}
