package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog is cancelled.
 *
 */
final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
	/** The parent activity window. */
	final Audio63585 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	DialogCancelListener3(Audio63585 activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancel handler.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling, as opposed to pressing a button, also clears the flag, matching
		// DialogOkListener2.
		activity.showingTrackInfo = false;
	}
}
