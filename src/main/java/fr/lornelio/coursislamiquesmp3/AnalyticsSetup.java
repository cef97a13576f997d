package fr.lornelio.coursislamiquesmp3;

/** The analytics set-up: analytics is off in this app. */
final class AnalyticsSetup {
    static boolean isEnabled() {
        return false;
    }
}
