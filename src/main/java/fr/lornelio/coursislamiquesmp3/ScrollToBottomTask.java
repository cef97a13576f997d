/*
 * A Runnable that scrolls the given ScrollView of Audio63428 to the screen's trackInfoScrollY,
 * with x fixed at 0; activity and view are bound at construction.
 */
package fr.lornelio.coursislamiquesmp3;

import android.widget.ScrollView;

final class ScrollToBottomTask implements Runnable {
    final Audio63428 activity;
    final ScrollView scrollView;

    ScrollToBottomTask(Audio63428 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores the saved vertical offset, read when this runs.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
