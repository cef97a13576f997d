package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog button is clicked.
 *
 */
final class TrackInfoOkListener63753 implements DialogInterface.OnClickListener {
	/** The parent activity window. */
	final Audio63753 activity;

	TrackInfoOkListener63753(Audio63753 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
