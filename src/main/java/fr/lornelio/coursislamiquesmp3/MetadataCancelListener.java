/*
 * When the metadata progress dialog is cancelled, it cancels the running track-info load with
 * interruption, clears the pending item and the task, and removes the dialog. Nothing happens if
 * no load is active.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.DialogInterface;

final class MetadataCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63370 audio;
	
	MetadataCancelListener(Audio63370 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface arg0)
    {
    	if (audio.trackInfoLoadTask != null)
    	{
	        audio.trackInfoLoadTask.cancel(true);
	        audio.trackInfoLoadTask = null;
	        audio.pendingTrackInfoItem = null;
	        audio.removeDialog(Audio63370.DIALOG_GET_METADATA);
    	}
    }
}
