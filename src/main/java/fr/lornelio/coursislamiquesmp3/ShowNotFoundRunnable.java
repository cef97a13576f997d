package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

/**
 * Reports that there is no track to get info for.
 *
 */
final class ShowNotFoundRunnable implements Runnable {
	/** The parent activity window. */
	final Audio63753 activity;

	ShowNotFoundRunnable(Audio63753 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio63753.DIALOG_GETTING_TRACK_INFO_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
