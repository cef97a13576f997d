package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog button is clicked.
 *
 */
final class DialogOkListener2 implements DialogInterface.OnClickListener {
	/** The parent activity window. */
	final Audio63585 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	DialogOkListener2(Audio63585 activity) {
		this.activity = activity;
	}

	/**
	 * OK handler.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is cleared whichever button is pressed, since which is not checked.
		activity.showingTrackInfo = false;
	}
}
