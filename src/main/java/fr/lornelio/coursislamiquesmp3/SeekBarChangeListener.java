/*
 * Turns user drags on Audio63428's seek bar into seeks on the audio service while this screen's
 * playlist is the one playing, and keeps the elapsed time label on the dragged position.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63428 activity;

    SeekBarChangeListener(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the label follows the drag even off this playlist.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingCurrentPlaylist()) {
                // Each progress step of a drag sends its own seekTo, not only the final position.
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
