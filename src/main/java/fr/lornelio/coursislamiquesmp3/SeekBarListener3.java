package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

/**
 * Tracks the finger position while dragging.
 *
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
	/** The parent activity window. */
	final Audio63585 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	SeekBarListener3(Audio63585 activity) {
		this.activity = activity;
	}
	
	/**
	 * Handle a seek bar progress change.
	 * 
	 * @param seekBar the seek bar control
	 * @param progress the progress position
	 * @param fromUser flag is true if the progress change was triggered by the user
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// user changed position, update the current time field
		if(fromUser && (activity.audioService != null)) {
			// reposition playback when playing current track
			if(activity.isPlayingThisPlaylist()) {
				// Reached only for user drags; setProgress calls such as those from
				// ProgressUpdater3 arrive with fromUser false and never seek. A seek happens only
				// when this playlist is the one playing; otherwise only the time label moves.
				activity.audioService.seekTo(progress);
			}
			// update the info field
			Audio63585.showCurrentTime(activity, Audio63585.formatTime(progress));
		}
	}
	
	/**
	 * Handle start of drag.
	 * 
	 * @param seekBar the seek bar control
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// no action
	}
	
	/**
	 * Handle end of drag.
	 * 
	 * @param seekBar the seek bar control
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// no action
	}
}
