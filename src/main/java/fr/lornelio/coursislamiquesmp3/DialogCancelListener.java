/*
 * Clears audio.showingTrackInfo when its dialog is cancelled, undoing the flag that the track-info
 * handlers set before showing.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63370 audio;
	
	DialogCancelListener(Audio63370 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }
}
