package fr.lornelio.coursislamiquesmp3;

import android.graphics.Color;

/** Parses "#RRGGBB" or "#AARRGGBB"; throws IllegalArgumentException when it can't. */
final class ColorParser {
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
