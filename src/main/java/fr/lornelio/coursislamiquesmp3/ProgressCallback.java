package fr.lornelio.coursislamiquesmp3;

import android.view.View;

/**
 * Blinks the elapsed time by hiding it, or redisplaying it again.
 *
 */
final class ProgressCallback implements Runnable {
	/** The parent activity window. */
	final Audio63527 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	ProgressCallback(Audio63527 activity) {
		this.activity = activity;
	}

	/**
	 * Toggles the visibility of the elapsed time.
	 */
	@Override
	public void run() {
		if(activity.timeCurrent != null) {
			if(activity.showTimeOnNextBlink) {
				activity.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			activity.showTimeOnNextBlink = !activity.showTimeOnNextBlink;
		}
	}
}
