/*
 * Clears audio.showingTrackInfo when any button of its dialog is clicked; which button was pressed
 * is ignored.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio63370 audio;
	
	DialogClickListener(Audio63370 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button)
    {
        audio.showingTrackInfo = false;
    }
}
