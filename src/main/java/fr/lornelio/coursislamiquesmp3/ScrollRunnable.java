/*
 * Scrolls the given view to audio.trackInfoScrollY, which is read at run time, so a posted scroll
 * uses the latest saved offset.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
	final ScrollView scrollView;
	final Audio63370 audio;
	
	ScrollRunnable(Audio63370 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
