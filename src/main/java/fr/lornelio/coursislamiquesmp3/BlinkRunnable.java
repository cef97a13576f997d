/*
 * Each run shows or hides the activity's current-time view, then flips showTimeOnNextBlink, so
 * repeated runs make the time blink.
 */
package fr.lornelio.coursislamiquesmp3;

import android.view.View;

final class BlinkRunnable implements Runnable
{
	final Audio63370 audio;
	
	BlinkRunnable(Audio63370 audio) {
		this.audio = audio;
	}
	
	public final void run()
	{
		if (audio.currentTimeView != null)
		{
			if (audio.showTimeOnNextBlink)
				audio.currentTimeView.setVisibility(View.VISIBLE);
			else
                audio.currentTimeView.setVisibility(View.INVISIBLE);
			
			audio.showTimeOnNextBlink = !audio.showTimeOnNextBlink;
		}
	}
}
