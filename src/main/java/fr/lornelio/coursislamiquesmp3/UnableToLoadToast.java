package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

/**
 * Reports error message.
 *
 */
final class UnableToLoadToast implements Runnable {
	/** The parent activity window. */
	final Audio63585 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	UnableToLoadToast(Audio63585 activity) {
		this.activity = activity;
	}
	
	/**
	 * Report a toast when the track info can't be loaded.
	 */
	@Override
	public void run() {
		// Dialog 3 is removed before the toast, but the load state is left as it is.
		activity.removeDialog(Audio63585.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
