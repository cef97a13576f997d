package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog is cancelled.
 *
 */
final class TrackInfoCancelListener63753 implements DialogInterface.OnCancelListener {
	/** The parent activity window. */
	final Audio63753 activity;

	TrackInfoCancelListener63753(Audio63753 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
