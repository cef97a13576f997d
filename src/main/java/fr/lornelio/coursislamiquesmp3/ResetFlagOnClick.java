/*
 * Click listener that clears showingTrackInfo for any button, whatever the which value is.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
    final Audio63378 activity;

    ResetFlagOnClick(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
