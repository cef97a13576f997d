package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Cancels loading.
 *
 */
final class CancelLoadingListener implements DialogInterface.OnCancelListener {
	/** The activity window, needed for context. */
	final Audio63585 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity
	 */
	CancelLoadingListener(Audio63585 activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancel click handler.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// With no task, nothing is reset and dialog 3 stays open.
		if(activity.trackInfoTask != null) {
			// cancel(true) also interrupts the task's thread if it is running.
			activity.trackInfoTask.cancel(true);
			Audio63585.clearInfoTask(activity);
			Audio63585.clearTrackInfoItem(activity);
			activity.removeDialog(Audio63585.DIALOG_GET_TRACK_INFO);
		}
	}
}
