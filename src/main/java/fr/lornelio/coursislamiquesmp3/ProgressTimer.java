package fr.lornelio.coursislamiquesmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the elapsed time while playback is paused: runs the screen's blink runnable (which
 * toggles the time view) every half second on the main thread until stopped.
 */
final class ProgressTimer {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        public void run() {
            blink.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    ProgressTimer(Runnable blink) {
        this.blink = blink;
    }

    void startBlinking() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
