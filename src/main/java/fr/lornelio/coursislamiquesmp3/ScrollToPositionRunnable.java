package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

/**
 * Scrolls the track info view to the correct position.
 * 
 *
 */
final class ScrollToPositionRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63585 activity;

	/** The target scroll view. */
	final ScrollView scrollView;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 * @param scrollView the target scroll view
	 */
	ScrollToPositionRunnable(Audio63585 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	/**
	 * Scrolls to the saved position.
	 */
	@Override
	public void run() {
		// Only the vertical offset is restored, with x always 0; trackInfoScrollY is read when
		// this runs, not when it is constructed.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
