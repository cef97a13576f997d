/*
 * Clears the activity's trackInfoShowing flag when the dialog is cancelled, as TrackInfoOkListener
 * does on a button click.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio63428 activity;

    TrackInfoCancelListener(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.trackInfoShowing = false;
    }
}
