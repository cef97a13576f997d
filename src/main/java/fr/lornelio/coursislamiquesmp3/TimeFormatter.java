package fr.lornelio.coursislamiquesmp3;

import java.util.Locale;

/** Formats a position in milliseconds as "m:ss". */
final class TimeFormatter {
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
