package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

/**
 * Tracks the finger position while dragging.
 *
 */
final class SeekBarListener63527 implements SeekBar.OnSeekBarChangeListener {
	/** The parent activity window. */
	final Audio63527 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	SeekBarListener63527(Audio63527 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags count; a seek is sent only while this playlist is the one playing.
		if(fromUser && (activity.audioService != null)) {
			if(activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter.format(progress));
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
