/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with x fixed at 0,
 * restoring the track info view's vertical offset.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    final Audio63378 activity;
    final ScrollView scrollView;

    ScrollRunnable2(Audio63378 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
