/*
 * Clears the activity's trackInfoShowing flag on a click of any dialog button, whatever which
 * holds.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio63428 activity;

    TrackInfoOkListener(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.trackInfoShowing = false;
    }
}
