package fr.lornelio.coursislamiquesmp3;

import android.app.Activity;

/** App-wide start-up hook called at the end of each screen's onCreate; it does nothing. */
final class AppInitializer {
    static void initialize(Activity activity) {
    }
}
