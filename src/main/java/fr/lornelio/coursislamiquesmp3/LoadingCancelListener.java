package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Cancels the track info lookup when its progress dialog is cancelled.
 *
 */
final class LoadingCancelListener implements DialogInterface.OnCancelListener {
	/** The parent activity window. */
	final Audio63527 activity;

	LoadingCancelListener(Audio63527 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// With no task, nothing is reset.
		if(activity.infoTask != null) {
			activity.infoTask.cancel(true);
			Audio63527.clearInfoTask(activity);
			Audio63527.clearTrackInfoItem(activity);
			activity.removeDialog(3);
		}
	}
}
