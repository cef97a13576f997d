package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

/**
 * Scrolls the track info view back to the saved position.
 *
 */
final class ScrollToDescription implements Runnable {
	/** The parent activity window. */
	final Audio63527 activity;

	/** The target scroll view. */
	final ScrollView scrollView;

	ScrollToDescription(Audio63527 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
