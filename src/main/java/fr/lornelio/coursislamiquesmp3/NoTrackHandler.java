/*
 * Runs when there is no item to get track info for: it removes the activity's get-track-info
 * dialog and shows a long toast.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

final class NoTrackHandler implements Runnable {
    final Audio63428 activity;

    NoTrackHandler(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio63428.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
