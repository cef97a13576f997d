/*
 * Cancel listener that clears showingTrackInfo, so the activity no longer counts the track info
 * dialog as shown once it is cancelled.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio63378 activity;

    ResetFlagOnCancel(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
