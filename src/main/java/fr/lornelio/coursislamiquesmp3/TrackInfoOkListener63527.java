package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog button is clicked.
 *
 */
final class TrackInfoOkListener63527 implements DialogInterface.OnClickListener {
	/** The parent activity window. */
	final Audio63527 activity;

	TrackInfoOkListener63527(Audio63527 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
