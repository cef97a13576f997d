package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

/**
 * Cancels the track info lookup when the "getting track info" dialog is cancelled.
 *
 */
final class ProgressCancelListener63753 implements DialogInterface.OnCancelListener {
	/** The parent activity window. */
	final Audio63753 activity;

	ProgressCancelListener63753(Audio63753 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Without a running lookup nothing is reset and the "getting track info" dialog stays.
		if(activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(Audio63753.DIALOG_GETTING_TRACK_INFO_ID);
		}
	}
}
