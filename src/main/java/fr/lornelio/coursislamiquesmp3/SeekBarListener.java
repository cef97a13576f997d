/*
 * Handles user drags on the seek bar: the service seeks only while the activity's playlist is
 * playing, but the time label follows the thumb either way.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio63370 audio;
	
	SeekBarListener(Audio63370 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// fromUser skips the programmatic setProgress calls made by the progress updater.
		if (fromUser && audio.audioService != null)
		{
			if (audio.isPlayingPlaylist() == true)
			    audio.audioService.seekTo(progress);
			
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		;
	}
}
