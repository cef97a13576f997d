package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

/**
 * Tracks the finger position while dragging.
 *
 */
final class SeekBarListener63753 implements SeekBar.OnSeekBarChangeListener {
	/** The parent activity window. */
	final Audio63753 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	SeekBarListener63753(Audio63753 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags count; a seek is sent only while this playlist is the one playing.
		if(fromUser && (activity.audioService != null)) {
			if(activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// no action
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// no action
	}
}
