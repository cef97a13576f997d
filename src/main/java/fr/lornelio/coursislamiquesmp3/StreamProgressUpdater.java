/*
 * Periodic task for the Audio63428 activity that copies the player position into the seek bar and
 * time label. It reposts itself one second later only while the player is playing, so the updates
 * stop once playback stops.
 */
package fr.lornelio.coursislamiquesmp3;

final class StreamProgressUpdater implements Runnable {
    final Audio63428 activity;

    StreamProgressUpdater(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getCurrentPosition();
                // A position of -1 shows "0:00" in the label, while the bar still receives -1.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    // Reposts progressRunnable on the seek bar's handler, which keeps the loop
                    // going from one tick to the next.
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                }
            }
        }
    }
}
