package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio63378 activity;

    CancelTaskOnCancel(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens without an infoLoader; otherwise the load is cancelled before the
        // cleanup calls and the removal of GET_TRACK_INFO_DIALOG.
        if (this.activity.infoLoader != null) {
            this.activity.infoLoader.cancel(true);
            this.activity.infoLoader = null;
            this.activity.pendingTrackInfoItem = null;
            this.activity.removeDialog(Audio63378.GET_TRACK_INFO_DIALOG);
        }
    }
}
