package fr.lornelio.coursislamiquesmp3;

/**
 * Updates the seek bar and the current time while playing.
 *
 */
final class SeekTicker implements Runnable {
	/** The parent activity window. */
	final Audio63753 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity window
	 */
	SeekTicker(Audio63753 activity) {
		this.activity = activity;
	}

	/**
	 * Update the progress notifier every second.
	 */
	@Override
	public void run() {
		if(activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getCurrentPosition();
			activity.seekBar.setProgress(position);
			if(position != -1) {
				activity.setTimeCurrent(TimeFormatter.format(position));
			} else {
				activity.setTimeCurrent("0:00");
			}
			// posted again only while playing
			if(activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.seekTicker, Audio63753.SEEKBAR_DELAY_MILLIS);
			}
		}
	}
}
