/*
 * Handles cancelling Audio63428's track info progress dialog: a running lookup is cancelled and
 * forgotten together with its pending track.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio63428 activity;

    ProgressCancelListener(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running lookup nothing is reset and the progress dialog stays.
        if (this.activity.pendingTask != null) {
            this.activity.pendingTask.cancel(true);
            this.activity.pendingTask = null;
            this.activity.pendingTrack = null;
            // removeDialog drops the managed dialog, so the next show builds it anew.
            this.activity.removeDialog(Audio63428.DIALOG_GET_TRACK_INFO);
        }
    }
}
