package fr.lornelio.coursislamiquesmp3;

import android.content.Context;

/**
 * Gives the action bar style of a kind of screen ("list"). The app styles every screen through
 * the manifest's theme, so the style is 0, the default.
 */
final class ThemeHelper {
    int getStyle(Context context, String screenKind) {
        return 0;
    }
}
