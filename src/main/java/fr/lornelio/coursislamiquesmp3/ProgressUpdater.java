/*
 * Sets the seek bar and time label from the service's position. While the service is playing, it
 * reposts audio.seekUpdater one second later, so the display keeps updating.
 */
package fr.lornelio.coursislamiquesmp3;

final class ProgressUpdater implements Runnable
{
	final Audio63370 audio;
	
	ProgressUpdater(Audio63370 audio) {
		this.audio = audio;
	}
	
public final void run()
	{
	    if (audio.audioService != null)
	    {
			if (audio.seekBar != null)
			{
			    int pos = audio.audioService.getCurrentPosition();
			    
			    // A position of -1 sets the bar to -1 and the label to 0:00.
			    if (pos != -1)
			    {
			    	audio.seekBar.setProgress(pos);
			    	audio.setCurrentTime(TimeFormatter.format(pos));
			    } else {
		    		audio.seekBar.setProgress(pos);
			        audio.setCurrentTime("0:00");
			    }
			    
			    if (audio.audioService.isPlaying() == true)
			        audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
			}
	    }
	}
}
