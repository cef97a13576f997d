package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio63378 activity;

    TrackInfoErrorRunnable2(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes GET_TRACK_INFO_DIALOG and reports the failure with a long toast; no track fields are changed.
        this.activity.removeDialog(Audio63378.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
