package fr.lornelio.coursislamiquesmp3;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio63378 activity;

    BlinkRunnable2(Audio63378 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each run shows or hides the time view and then inverts showTimeOnNextBlink, so
        // successive runs alternate between the two.
        if (this.activity.currentTimeView != null) {
            if (this.activity.showTimeOnNextBlink) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
        }
    }
}
