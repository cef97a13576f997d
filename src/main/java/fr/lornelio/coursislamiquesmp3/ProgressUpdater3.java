package fr.lornelio.coursislamiquesmp3;

/**
 * Updates the seek bar and the current time while playing.
 *
 */
final class ProgressUpdater3 implements Runnable {
	/** The parent activity window. */
	final Audio63585 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	ProgressUpdater3(Audio63585 activity) {
		this.activity = activity;
	}

	/**
	 * Update the progress notifier every second.
	 */
	@Override
	public void run() {
		if(activity.audioService != null) {
			if(activity.seekBar != null) {
				// reposition based on the playback position
				int position = activity.audioService.getCurrentPosition();
				// A position of -1 still goes to the bar, but the time label shows "0:00".
				if(position != -1) {
					activity.seekBar.setProgress(position);
					Audio63585.showCurrentTime(activity, Audio63585.formatTime(position));
				} else {
					activity.seekBar.setProgress(position);
					Audio63585.showCurrentTime(activity, "0:00");
				}
				// update the seek bar and restart in 1000 ms
				if(activity.audioService.isPlaying()) {
					// The updater reschedules itself only while playing; once paused or stopped,
					// updates end until it is posted again.
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				}
			} else {
				// With no seek bar, nothing is updated or rescheduled.
			}
		}
	}
}
