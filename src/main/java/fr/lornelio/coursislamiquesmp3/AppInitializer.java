package fr.lornelio.coursislamiquesmp3;

import android.app.Activity;

/** App-wide start-up hook called at the end of each screen's onCreate; nothing needs it yet. */
final class AppInitializer {
    static void initialize(Activity activity) {
    }
}
