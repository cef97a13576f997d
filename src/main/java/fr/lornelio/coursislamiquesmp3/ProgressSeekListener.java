/*
 * Seek bar listener that acts only on user drags: the time label follows the thumb, and the player
 * seeks only while it is playing this activity's playlist.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63378 activity;

    ProgressSeekListener(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The fromUser check skips changes made by code, such as the updater's setProgress, so
        // those never seek the player.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingCurrentPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
