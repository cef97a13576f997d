package fr.lornelio.coursislamiquesmp3;

import android.app.Activity;

/**
 * Stand-in for the analytics service's lifecycle hooks. Analytics is off in this app (the About
 * dialog hides its notice), so every hook does nothing.
 */
final class ActivityTracker {
    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
