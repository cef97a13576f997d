package fr.lornelio.coursislamiquesmp3;

import android.view.View;

final class StreamBlinkRunnable implements Runnable {
    final Audio63428 activity;

    StreamBlinkRunnable(Audio63428 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each run shows or hides the time view and then inverts showTimeOnNextBlink, so successive
        // runs alternate between the two.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.showTimeOnNextBlink) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
        }
    }
}
