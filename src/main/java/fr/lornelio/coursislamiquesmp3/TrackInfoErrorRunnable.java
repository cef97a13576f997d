/*
 * Removes the metadata progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio63370 audio;

	TrackInfoErrorRunnable(Audio63370 audio) {
		this.audio = audio;
	}

	public final void run()
	{
    	audio.removeDialog(Audio63370.DIALOG_GET_METADATA);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
