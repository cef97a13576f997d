package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

/**
 * Reports that no track info can be had.
 *
 */
final class ShowNoTrackRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63527 activity;

	ShowNoTrackRunnable(Audio63527 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
