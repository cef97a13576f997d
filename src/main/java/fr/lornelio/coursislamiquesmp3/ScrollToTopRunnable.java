package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

/**
 * Scrolls the track info view to the saved position.
 *
 */
final class ScrollToTopRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63753 activity;

	/** The target scroll view. */
	final ScrollView scrollView;

	ScrollToTopRunnable(Audio63753 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// trackInfoScrollY is read when this runs; it is 0 for freshly loaded track info.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
